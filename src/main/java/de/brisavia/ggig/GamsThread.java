/*
 * Runs one command line as an external process on a SwingWorker background thread, with its error
 * output merged into standard output. The constructor only records and logs the command; execute()
 * runs doInBackground, which starts the process, reads its output line by line into the console or
 * System.out, then waits for the exit code and prints it. stopGams, called from another thread,
 * ends the shared process, either at once or through the inner DestroyThread. Output lines cross
 * to the Swing event thread through publish and process.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.SwingWorker;

public class GamsThread extends SwingWorker <Process, String> {

	private AgpConsoleArea agpConsoleArea;
	private Process myGamsProcess = null;
	private String cmd;
	/**
	 * Stays -1 until waitFor returns, and also when waiting fails.
	 */
	private int gamsRC = -1;
	
        public GamsThread( String cmd, AgpConsoleArea agpConsoleArea, 
        			BufferedWriter logFile ) {
        	this.agpConsoleArea = agpConsoleArea;
        	this.cmd = cmd;
        	 
        	try {
				String logString =  cmd + " will now be started";
				
        		  if (agpConsoleArea != null )
        			  agpConsoleArea.newLineOnConsole( cmd );
        	  
        		  if (logFile != null )
				logFile.write( logString + "\n");
			else
				System.out.println( logString );
							
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
	

	public int getGamsRC() {
		return this.gamsRC;
	}

		/**
		 * The first delayed stop only destroys the process and marks the button orange; a second
		 * such call goes on to start a DestroyThread.
		 */
		boolean firstStop = true;

	/**
	 * Stops the process off the caller's thread: with 0 seconds it kills at once, otherwise it
	 * waits that long on a private lock and then kills; any exception turns the button gray and
	 * reports the kill.
	 */
	private class DestroyThread extends Thread {
        
     	protected int secondsToSleep;
        protected JButton button;
        private final Object lock=new Object();
        
        @Override
        public void run(){ 
            if (button != null ){
            button.setBackground(Color.red);}
            try{
            	if ( secondsToSleep == 0 ) {

            		System.err.println("Stop message received, forwarding it to GAMS .." + myGamsProcess );
            		killProcess();
            		
            	} else {

                    synchronized(lock){
        				// Nothing calls notify on this lock, so the wait lasts the full time
        				// unless the thread is interrupted.
        				lock.wait( secondsToSleep*1000); // sleep=seconds
                    	killProcess();
                     }
                }
            }
            catch (Exception e){
                // killed!
            	if (button != null) {
            		button.setBackground( Color.gray );
            		if ( agpConsoleArea != null )
            			agpConsoleArea.newLineOnConsole("error:GAMS Process was killed by user" );
            	}
            }
            
        }

		/**
		 * Closing the streams before destroy makes the reading loop in doInBackground end, either
		 * at end of stream or through an exception caught there.
		 */
		private void killProcess() throws IOException {
			myGamsProcess.getOutputStream().close();
			myGamsProcess.getInputStream().close();
			myGamsProcess.getErrorStream().close();
			myGamsProcess.destroy();
			if (button != null) {
				button.setBackground( Color.gray );
				if ( agpConsoleArea != null )
					agpConsoleArea.newLineOnConsole("error:GAMS Process was killed by user" );
			}
		}
    }
       

	/**
	 * Needs the process to have been started. A nonzero delay destroys the process at once; the
	 * first such call then returns, and later ones also start a DestroyThread that kills after the
	 * delay. A delay of 0 goes straight to a DestroyThread that kills immediately.
	 */
	public void stopGams( JButton button, int secondsToSleep ) {
        
		if ( secondsToSleep!=0 ) {
			System.err.println("Stop message received, forwarding it to GAMS .." + myGamsProcess );
			System.gc();
 		
			myGamsProcess.destroy();
	
			if ( firstStop ) { 
				firstStop = false;
				if (button != null) button.setBackground( Color.orange );
				return;
			}
		}
               
		DestroyThread destroyThread = null;

        destroyThread = new DestroyThread(); // this is to do most stuff in new thread
        destroyThread.secondsToSleep = secondsToSleep;
        destroyThread.button = button;
        destroyThread.start();
        
    }

	
	@Override
	public Process doInBackground() {

		try {

			
			// If the command contains ".exe", everything through it is the program, quoted so that
			// a path with spaces stays whole, and the rest is split on single spaces: "C:\My
			// Apps\gams.exe m.gms -lo=3" gives the program plus "m.gms" and "-lo=3".
			int index = cmd.toUpperCase().indexOf(".EXE");

			if ( index != -1 ) {

				String cmd1 = "\"" + cmd.substring(0, index+4) + "\"";

				String arg = cmd.substring(index + 4 ).trim();

				String args[] = arg.split(" ");
				
				String cmdSplit[] = new String[1 + args.length];

				cmdSplit[0] = cmd1;


				for(int i = 0; i < args.length; i++) {
					cmdSplit[i+1] = args[i];
				}

				
				ProcessBuilder pb = new ProcessBuilder( cmdSplit );
				// Error output is merged into the stream read below, in both branches.
				pb.redirectErrorStream(true);
				
				myGamsProcess = pb.start();
				
			} else {

				// Without ".exe" the whole command is split on whitespace, so a path containing
				// spaces becomes several arguments.
				StringTokenizer st = new StringTokenizer( cmd );
				String cmdArray[] = new String[st.countTokens()];
				for (int i = 0; st.hasMoreTokens(); i++) {
					cmdArray[i] = st.nextToken();
				}
				ProcessBuilder pbExec = new ProcessBuilder( cmdArray );
				pbExec.redirectErrorStream(true);
				myGamsProcess = pbExec.start();

			}

			BufferedReader input = new BufferedReader(
					new InputStreamReader(myGamsProcess.getInputStream() ), 64000 );


			String line;

			try { 
				while ( (line = input.readLine()) != null) {

					// Lines go to System.out when there is no console or its stop flag is set;
					// otherwise they are published and shown later on the event thread.
					if ( agpConsoleArea == null || agpConsoleArea.getStopTextFlow() ) {
						System.out.println( line );
					} else {
						publish(line + "\n");
					}
				}

				System.gc();
				
				input.close();

			} catch (Exception e) { 
			}

			try {
				gamsRC = myGamsProcess.waitFor();
			} catch ( Exception e ) {
			}
			
			if ( agpConsoleArea != null )
				agpConsoleArea.newLineOnConsole( "\nGAMS RC " + gamsRC );
			
			} catch (Exception e) {
				e.printStackTrace();
			}
	            
		// Becomes the SwingWorker result available through get(); it is null if starting the
		// process failed.
		return( myGamsProcess );

	}
	
	
	/**
	 * Called on the Swing event thread with batches of published lines; the console is not null
	 * here because publish is only called when it is set.
	 */
	@Override
    protected void process(List<String> chunks) { 

		agpConsoleArea.newLinesOnConsole( chunks );
		chunks = null;
    }
 


}
