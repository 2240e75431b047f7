/*
 * Shows whether debug logging is on and how large the log file is, and lets the user read, send or
 * delete that log. onCreateView binds the views, calls updateLogInfo and attaches one click
 * listener to each button. The delete path opens showDeleteLogDialog, whose confirm handler clears
 * the log through the shared logger and calls updateLogInfo again. ReadLogTask loads the log file
 * in the background into commandInput while it moves progressBar. The listener classes read and
 * write the package-private view fields and logger directly.
 */
package com.selrania.gpstrackergatefree;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrania.gpstrackergatefree.utilities.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LoggingFragment extends Fragment {
	EditText commandInput;
	TextView debugValueLabel;
	Button readLogButton;
	Button deleteLogButton;
	Button sendLogButton;
	TextView debugSizeLabel;
	ProgressBar progressBar;
	String tag = "LoggingFragment";
	
	/**
	 * This Logger is shared with the delete and send listeners, which reach it through this
	 * fragment.
	 */
	Logger logger = new Logger();
	
	//Show dialog for delete log
		public void showDeleteLogDialog()
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.confirm_delete_file);
			builder.setMessage(R.string.are_you_sure_you_want_delete_file);
			builder.setIcon(R.drawable.ic_remove);
			builder.setPositiveButton(R.string.yes, new ConfirmDeleteLogListener(this));
			builder.setNegativeButton(R.string.no, new CancelDeleteLogListener(this));
			builder.show();
		}
		
	/**
	 * Shows On or Off from DebugLogging (default false) and the log size in kb. It runs on
	 * creation and again after the log is cleared.
	 */
	public void updateLogInfo()
	{
		 Boolean logging = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("DebugLogging",false);
		  if(logging)
		  {
			  debugValueLabel.setText(R.string.on);
		  }
		  else
		  {
			  debugValueLabel.setText(R.string.off);
		  }
		  
		  debugSizeLabel.setText(logger.getLogSizeKb() + " kb");
	}
		 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                R.layout.activity_main_logging, null);
		readLogButton = (Button)rootView.findViewById(R.id.btnReadLog);
          commandInput = (EditText)rootView.findViewById(R.id.etCommand);
          deleteLogButton = (Button)rootView.findViewById(R.id.btnDelLog);
          sendLogButton = (Button)rootView.findViewById(R.id.btn_SendLog);
          debugValueLabel = (TextView)rootView.findViewById(R.id.lblDebugValue);
          debugSizeLabel = (TextView)rootView.findViewById(R.id.lblDebugSizeValue);
          progressBar = (ProgressBar)rootView.findViewById(R.id.PB);
        
          updateLogInfo();

          readLogButton.setOnClickListener(new ReadLogClickListener(this));
          sendLogButton.setOnClickListener(new SendLogClickListener(this));
          deleteLogButton.setOnClickListener(new DeleteLogClickListener(this));
        
       return rootView;
    }
    
    
    /**
     * Reads the log in two passes. The first pass only counts lines, to size each progress step.
     * The second appends every line and a newline to the output, which onPostExecute puts into
     * commandInput.
     */
    class ReadLogTask extends AsyncTask<Void, Integer, String> { 
    	@Override
	    protected String doInBackground(Void... params) { 
    		//Copy log to ram and then process
        	String output="";
        	
            //append a gpstracker folder
            File root = new File(Environment.getExternalStorageDirectory(), "GPSTrackerGateFree"); 
            
            File file = new File(root + "/app.log");
            
            // When the file is missing, output becomes "No file found". The counting FileReader
            // then throws FileNotFoundException, the outer catch takes it, and that text is what
            // gets shown.
            if(!file.exists())
            {
            	//Show error when no file
            	output="No file found";
            }
            
        	BufferedReader br = null;
			try {
				
				//count lines
				int count = 0;
		        BufferedReader bfCount = new BufferedReader(new FileReader(file));
		        while ((bfCount.readLine()) != null)
		            count++;
		        
		        //close the counting
		        bfCount.close();
		        
		      //Loading details
		    	Double tot = Double.valueOf(count);
		    	// Each line adds 100/count percent, so 4 lines give the values 25, 50, 75 and 100.
		    	// An empty file gives Infinity here, but the read loop never runs and the output
		    	// stays empty.
		    	Double max = (100.0/tot);
		    	Double val = max;
		        
				// The file is opened a second time because the counting reader has already been
				// read to the end and closed.
				br = new BufferedReader(new FileReader(file));
	
				try {
				    String line;
	
				    while ((line = br.readLine()) != null) {
				    	//update the progress bar
				    	publishProgress(Integer.valueOf(val.intValue()));
				    	val+=max;
				    	
				        output=output+line+"\n";
				    }
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (br != null) {
						br.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			return output;
    	}
    	
    	@Override
	    protected void onPostExecute(String loglines) {
    		// Replaces the text area with the whole log, or with the no-file message, and then
    		// resets the bar.
    		commandInput.setText(loglines);
    		
    		//reset the progress bar
    		progressBar.setProgress(0);
      	  
    	  }
    	
    	@Override
    	protected void onProgressUpdate(Integer... values) {
    	    progressBar.setProgress(values[0].intValue());
    	  }
    }

	
	
}
