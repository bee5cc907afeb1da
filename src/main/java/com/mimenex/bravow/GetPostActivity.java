/*
 * Hosts a screen that sends a GET or POST to the current device and shows the reply. The fragment
 * builds the URL from DataController.mDevice's ip, a method picked in a spinner, and an id of AA
 * or BB picked by radio button. The send button then starts an HTTP request and opens a progress
 * dialog. The result is read from the static GPDataSetting fields by a Runnable that re-posts
 * itself every second until data arrives, a failure is flagged, or about 31 seconds pass.
 */
package com.mimenex.bravow;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class GetPostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_post);
        // The fragment is added only on first creation; after a recreate the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.get_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
    	/**
    	 * 0 for GET and 1 for POST; the spinner sets it and the send button reads it.
    	 */
    	private int HTTPmethod;
    	/**
    	 * Spinner entries, whose indices are the HTTPmethod values.
    	 */
    	private String[] methods = { "GET", "POST"};
    	private ArrayAdapter<String> Methodsadapter;
    	private Spinner spinner;
    	private Button SendButton;
    	private EditText IDEditText;
    	private TextView DataText;
    	private TextView SendDataText;
    	private EditText PostDataEditText;

        private RadioButton AARadioButton;
        private RadioGroup Rgroup;

        private String IDcontent;
    	/**
    	 * Base address ending in id=; the id text is appended to it on send.
    	 */
    	private String url;
    	private String Transferurl; 
    	private String PostdataContent;	
    	
    	HTTP http;
        private ProgressDialog dlgWait = null;
        private Handler handler = new Handler();	
        /**
         * Counts the polls without a result for the current request.
         */
        private int ConnectTime;
        /**
         * True while a request is waiting for its result; the poller stops once it is false.
         */
        private boolean HTTPflag;
        
        
    	private Device mDevice;
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_get_post, container, false);
            // Read once when the view is created; the spinner handler builds both URLs from this
            // device's ip.
            mDevice=DataController.mDevice;
            
            spinner = (Spinner)rootView.findViewById(R.id.getpostspinner);
            Methodsadapter = new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_spinner_dropdown_item, methods);
            spinner.setAdapter(Methodsadapter);
           
            SendButton=(Button)rootView.findViewById(R.id.sendgetpostbuttion);
            IDEditText=(EditText)rootView.findViewById(R.id.idText);
            // The id is not typed by the user: it starts at AA, and the radio group switches it
            // between AA and BB.
            IDEditText.setText("AA");
            IDEditText.setEnabled(false);
            PostDataEditText=(EditText)rootView.findViewById(R.id.postdataeditText);
            DataText=(TextView)rootView.findViewById(R.id.GetData);
            SendDataText=(TextView)rootView.findViewById(R.id.sendmessage);
            SendDataText.setText("");
            AARadioButton = (RadioButton)rootView.findViewById(R.id.radioButtonA);
            Rgroup=(RadioGroup)rootView.findViewById(R.id.rgroup);
            
            // The spinner reports its initial selection of index 0 once it is laid out, and that
            // callback is what first fills url.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					System.out.println("xxxx"+methods[position]);
					if(position==0){
						HTTPmethod=0;
						// GET targets mcu_get.dat at the device root, while POST targets
						// mcu/mcu_post.dat; both end in id= so the id can be appended.
						url="http://"+mDevice.ip+"/mcu_get.dat?id=";	
						System.out.println("url="+url);
						SendDataText.setText("");
						// Post data applies only to POST, so its field is disabled for GET.
						PostDataEditText.setEnabled(false);
					}
					else if(position==1){
						HTTPmethod=1;
						url="http://"+mDevice.ip+"/mcu/mcu_post.dat?id=";	
						System.out.println("url="+url);
						SendDataText.setText("");
						PostDataEditText.setEnabled(true);
					}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				

			}
			});
            
            Rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()  
            {  
                // this is the function of radio group  
                // depending on checkedId value we can know which radio button has been selected  
                @Override  
                public void onCheckedChanged(RadioGroup group, int checkedId)  
                {  
                	// Any checked id other than the AA button, including -1 when the group is
                	// cleared, gives BB.
                	if (checkedId == AARadioButton.getId()) {
                		IDEditText.setText("AA");
					}
                	else
                	{
                		IDEditText.setText("BB");
                	}                   
                }  
            });  
            
            SendButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{ 
					IDcontent=IDEditText.getText().toString();
					
					// e.g. a GET url ending in mcu_get.dat?id= plus AA gives one ending in
					// mcu_get.dat?id=AA.
					Transferurl=url+IDcontent;
					
					// The previous reply is cleared from the shared field and from the screen
					// before the new request starts.
					GPDataSetting.GetDatacontent="";
					DataText.setText(GPDataSetting.GetDatacontent);
					System.out.println("ID="+IDcontent);
					System.out.println("Transferurl="+Transferurl);

					if(HTTPmethod==0)
					{
						SendDataText.setText(url+IDEditText.getText().toString());
						
						GPDataSetting.gpdata=1;
						// Resetting the count and the flag restarts the poller; a count left from
						// an earlier timeout, or a stopped flag, would end the new poll at once.
						ConnectTime=0;
						HTTPflag=true;
						System.out.println("get START");
						http = new HTTP(http_callback);
						// GET gets a 20000 timeout and POST 30000, each passed along with the UI
						// handler.
						http.get(Transferurl,20000, handler);
						http.start();
						System.out.println("getActivity().finish()");
						dlgWait = ProgressDialog.show(getActivity(), getString(R.string.applying), "get", false);
		                // A new Handler runs the first poll as soon as the UI thread is free;
		                // later polls are re-posted through the shared handler one second apart.
		                aHandler = new Handler();
		                aHandler.post(finished);
	  				}
					else if(HTTPmethod==1)
					{
						SendDataText.setText(url+IDEditText.getText().toString());
						
						GPDataSetting.gpdata=1;
						ConnectTime=0;
						HTTPflag=true;
						System.out.println("post START");
						PostdataContent=PostDataEditText.getText().toString();
						System.out.println("PostdataContent="+PostdataContent);
						
						http = new HTTP(http_callback);
						http.post(Transferurl,PostdataContent,30000, handler);
						http.start();
						dlgWait = ProgressDialog.show(getActivity(), getString(R.string.applying), "POST", false);
		                aHandler = new Handler();
		                aHandler.post(finished);
					}
				}
			});
            
            return rootView;
        }
    	Runnable http_callback = new Runnable() {
			public void run() {
				
			}
		};
    	
		/**
		 * Replaced on each send and used only to post the first poll.
		 */
		Handler aHandler;
		// polls once a second for the HTTP result, giving up after about 30 seconds
        final Runnable finished = new Runnable() {
			public void run() {
				// A poll left over after the request has ended sees HTTPflag false and does
				// nothing, which ends the chain.
				if(HTTPflag)
				{
					// GetDataReady signals the result: 1 means data is ready, a negative value
					// means failure, and anything else means still waiting; it is set back to 0
					// once seen, so the next request starts clean.
					if(GPDataSetting.GetDataReady==1)
	        		{
						System.out.println("#####GetDataReady");
						GPDataSetting.GetDataReady=0;
						HTTPflag=false;
	        			System.out.println("GPDataSetting.GetDatacontent ="+GPDataSetting.GetDatacontent );
	        			  if (dlgWait != null) {
	  					    	dlgWait.dismiss();
	  					    	dlgWait = null;
	  					    }
	        			 DataText.setText(GPDataSetting.GetDatacontent);  
	        		}
	        		else if(GPDataSetting.GetDataReady<0)
	        		{
	        			// On failure the dialog closes, and DataText keeps the empty text set on
	        			// send.
	        			System.out.println("GetData Fail");
	        			GPDataSetting.GetDataReady=0;
						HTTPflag=false;
	        			System.out.println("GPDataSetting.GetDatacontent ="+GPDataSetting.GetDatacontent );
	        			  if (dlgWait != null) {
	  					    	dlgWait.dismiss();
	  					    	dlgWait = null;
	  					    }
	        		}
	        		else
	        		{
	        			System.out.println("ConnectTime ="+ConnectTime );
	        			// ConnectTime is checked before it is incremented, so with polls one
	        			// second apart the 32nd poll sees 31 and gives up, about 31 seconds after
	        			// the send.
	        			if(ConnectTime>30)
	        			{
	        				if (dlgWait != null) {
	  					    	dlgWait.dismiss();
	  					    	dlgWait = null;
	  					    }
	        			
	        				// A timeout shows whatever text GPDataSetting.ERROR holds.
	        				DataText.setText(GPDataSetting.ERROR);
	        				System.out.println("ConnectTime failed" );
	        				HTTPflag=false;
	        				// marks the late request so that it publishes nothing into the next one
	        				http.interrupt();
	        			}
						// These lines also run on the timeout pass; the extra poll they schedule
						// finds HTTPflag false and stops.
						ConnectTime++;
				      handler.postDelayed(this, 1000);
	        		}
					
				}
				
				
			}
		};
    }
}
