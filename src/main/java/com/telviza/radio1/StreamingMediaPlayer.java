/*
 * Plays an internet radio stream as a started service and reports progress to the UI by broadcasts
 * and a foreground notification. onStartCommand takes the URL from its intent and starts a thread
 * that runs downloadAudio, which sends an HTTP GET asking for ICY metadata and reads the response
 * headers to pick MP3 or AAC handling. For MP3, one thread strips metadata blocks from the
 * response and writes the audio bytes into a pipe, while a second thread decodes frames from the
 * pipe with JLayer and writes PCM to an AudioTrack. Other content types go to AACPlayer, which
 * reports back through the PlayerCallback methods here. The threads share state, strTitle and
 * isInterrupted, and onDestroy sets isInterrupted and closes the track, pipe and connection to end
 * them.
 */
package com.telviza.radio1;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.SampleBuffer;

public class StreamingMediaPlayer extends Service implements PlayerCallback {

	public static final String MEDIA_URL = "MEDIA_URL";
	
    /**
     * Values sent as the "state" extra of CHANGE_STATE broadcasts.
     */
    public static final int STOPPED = 0;
    public static final int BUFFERING = 1;
    public static final int PLAYING = 2;
    /**
     * Actions of the broadcasts sent by sendStateToUI and sendUpdatesToUI.
     */
    public static final String CHANGE_STATE = "com.igniso.h5be00a4.stateChanged";
    public static final String UPDATE_TITLE = "com.igniso.h5be00a4.updateTitle";
    
    /**
     * Built with no Looper argument, so it binds to the thread that constructs the service, the
     * main thread; runnables posted from worker threads therefore broadcast and update the
     * notification there.
     */
    private final Handler handler = new Handler();

    private AudioTrack track;
	
    private String mediaUrl;
	private String stationName;
	private boolean isMP3 = true;
    /**
     * Set by onDestroy or by the reader thread at end of stream; both MP3 loops run only while it
     * is false.
     */
    private boolean isInterrupted;
    
   private InputStream in;
    /**
     * The reader thread writes stripped audio here and the decoder reads it back through in. A
     * full pipe blocks the writer, so decoding speed paces the download.
     */
    private final PipedOutputStream out = new PipedOutputStream();
    private Bitstream bitStream;
    private Decoder decoder;
	    
	private AACPlayer aacplayer;

	private int totalKbRead = 0;
	private DefaultHttpClient httpClient;
	
	/**
	 * Audio bytes between ICY metadata blocks, taken from the icy-metaint header; 0 means the
	 * stream is treated as having no metadata.
	 */
	private int metaDataInterval;
	/**
	 * Metadata bytes still to copy into metaDataString; a block may span several reads.
	 */
	int metaDataBytesRemaining;
	/**
	 * Same size as the read buffer, which is enough because each read adds at most numread audio
	 * bytes.
	 */
	private byte[] bytesNoMetaData = new byte[16 * 1024];
	private int numread;

	private int state;
	private String strTitle;
	
	private Intent stateIntent;
	private Intent updateIntent;

	public void onCreate() {
		super.onCreate();
		
		updateIntent = new Intent(UPDATE_TITLE);
		stateIntent = new Intent(CHANGE_STATE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the system killed the service brings no intent, so there is nothing to play.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// A second start while a stream runs (Play touched twice) leaves that stream playing.
		if (mediaUrl != null) {
			return START_STICKY;
		}
		// Once set, mediaUrl also makes later start commands return early through the check above.
		mediaUrl = intent.getStringExtra(MEDIA_URL);
		stationName = intent.getStringExtra("stationName");
		handler.removeCallbacks(sendUpdatesToUI);

		// downloadAudio blocks on the HTTP request and the socket, so it runs off the main thread.
		new Thread(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				try {
					downloadAudio();
				} catch (IOException e) {
					state = STOPPED;
					handler.post(sendStateToUI);
					e.printStackTrace();
				}
			}
		}).start();
		return START_STICKY;
	}

	private Notification note=new Notification();

	public void downloadAudio() throws IOException {

		// Gives this worker thread a Looper; Looper.prepare throws if run twice on one thread, and
		// each start uses a new thread.
		Looper.prepare();
		state = BUFFERING;
		handler.post(sendStateToUI);
		
		httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(mediaUrl);
		HttpEntity entity;
		final InputStream stream;
		HttpResponse response;
		
		try {
        	HttpParams httpParams = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParams, 10);
			// Asks the server to interleave title metadata with the audio every icy-metaint bytes.
			get.setHeader("icy-metadata", "1");
			response = httpClient.execute(get);	
			entity = response.getEntity();
		} catch (SocketTimeoutException e) {
			state = STOPPED;
			handler.post(sendStateToUI);
			return;
		}
		Header[] headers = response.getAllHeaders();
		boolean isStereo = true;
		try { // Done like this as we don't know what properties are returned
				// from the stream
			int bitrate = 128; // Assume 128 Kbps by default
			metaDataInterval = 0;
			isMP3 = true;
			// Content type example: "audio/x-mpeg" loses "audio/" to give "x-mpeg", then "x-" to
			// give "mpeg", so isMP3 is true; "audio/aacp" gives "aacp" and selects the AAC path.
			for (Header h : headers) {
				if (h.getName().equalsIgnoreCase("icy-metaint")) {
					metaDataInterval = Integer.parseInt(h.getValue());
				}
				if (h.getName().equalsIgnoreCase("icy-br")) {
					bitrate = Integer.parseInt(h.getValue());
				}
				if (h.getName().equalsIgnoreCase("content-type")) {
					String s = h.getValue();
					s = s.substring("audio/".length());
					if (s.startsWith("x-")) {
						s = s.substring("x-".length());
					}
					isMP3 = s.startsWith("mp3") || s.startsWith("mpeg") || s.startsWith("mpg");
				}
			}
			// Streams under 64 kbps get a mono track at first; with no icy-br header the 128 default
			// keeps stereo. The decode loop makes the track anew when the first frame differs.
			if (bitrate < 64) {
				isStereo = false;
			} 
		} catch (NullPointerException e) {
		     stopForeground(true);
		     return;
		 }
		stream = entity.getContent();
		final byte[] bytes = new byte[16 * 1024];

	        if (isStereo){
	        	// Both branches use a 16384-byte buffer and Config.SAMPLERATE; only the channel
	        	// layout differs.
	        	track = new AudioTrack(AudioManager.STREAM_MUSIC, Config.SAMPLERATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM);
	        } 
	        else {
	        	track = new AudioTrack(AudioManager.STREAM_MUSIC, Config.SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM);
	        }
	        // The pipe's reading end is connected to out just below, before the reader thread
	        // starts, since writing to an unconnected PipedOutputStream throws IOException.
	        decoder = new Decoder();
	        
            in = new PipedInputStream(out);
           
	    //Register a Notification
    	note.icon=R.drawable.notification;
    	note.tickerText = getString(R.string.app_name);
    	note.when=0;
        Intent intent = new Intent(this, PlayerActivity.class);
    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
     	PendingIntent pi = PendingIntent.getActivity(this, 0 ,intent, 0);
    	note.setLatestEventInfo(this, getString(R.string.app_name) , " " ,pi);
    	note.flags |= Notification.FLAG_NO_CLEAR;
    	// Notification id 1 is reused by every later update, so each call replaces the same
    	// notification.
    	startForeground(1, note);

	       // A block length byte is at most 255, times 16 gives 4080 metadata bytes, plus one for
	       // the terminating zero.
	       final byte[] metaDataString = new byte[255 * 16 + 1];
		 if(isMP3){
	        new Thread(new Runnable() {
	            public void run() {
	            	Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
	                long totalBytesRead = 0;
	                long dataBytesRead = 0;
	                metaDataBytesRemaining = 0;
	                // Kept across reads too, so a block split over two reads fills on where it stopped.
	                int len = 0;

	                do {
	                	int lengthNoMetaData = 0;
	                    // Separate the ICY metadata blocks from the audio data
	                    try {
	                        numread = stream.read(bytes);
	                        if (numread <= 0)
	                            break;
	                        int pos = 0;
				            metaDataString[0] = 0x00;
				            
	                        // Byte walk example with metaint 8192: 8192 audio bytes are copied and
	                        // counted, the next byte L gives a block of L*16 metadata bytes that
	                        // are kept out of the audio, then the count restarts at 0.
	                        while (pos < numread) {
	                            if (metaDataBytesRemaining > 0) {
	                                metaDataString[len++] = bytes[pos];
	                                metaDataBytesRemaining--;
	                                if (metaDataBytesRemaining == 0) {
	                                    metaDataString[len] = 0x00;
	                                    // The raw block reads like StreamTitle='Song'; and
	                                    // updateTitle trims it on the main thread.
	                                    strTitle = new String(metaDataString, Charset.defaultCharset());
	                                    dataBytesRead = 0;
	                                    updateTitle();
	                                }

	                            } else {

	                                if (metaDataInterval > 0 && dataBytesRead == metaDataInterval) {
	                                    // The mask reads the byte as unsigned, so 0x80 gives
	                                    // 128*16 = 2048 rather than a negative length.
	                                    metaDataBytesRemaining = (bytes[pos] & 0xFF) * 16;
	                                    len = 0;

	                                    // A zero length byte means no block follows, so audio
	                                    // counting restarts at once.
	                                    if (metaDataBytesRemaining == 0) {
	                                        dataBytesRead = 0;
	                                    }
	                                } else {
	                                    dataBytesRead++;
	                                    bytesNoMetaData[lengthNoMetaData++] = bytes[pos];
	                                }
	                            }
	                            pos++;
	                        }
	                        
	                        // Blocks while the pipe is full, until the decoder reads.
	                        out.write(bytesNoMetaData, 0, lengthNoMetaData);
	                        totalBytesRead = totalBytesRead + lengthNoMetaData;
	                        
	                        // Counts thousands of bytes, not multiples of 1024.
	                        totalKbRead = (int) (totalBytesRead / 1000);

	                    } catch (IOException e) {
	                		state = STOPPED;
	            			handler.post(sendStateToUI);
	                    	
	                    	return;
	                    }

	                } while (isInterrupted == false);
	                
        			// Reached when read returns 0 or less; the catch above returns without
        			// reaching it.
        			state = STOPPED;
        			handler.post(sendStateToUI);
        			
	                // Setting this also ends the decoder loop.
	                isInterrupted = true;
	            }
	        }).start();
	        

			// Made here, before the decoder thread starts, from the pipe's reading end.
			bitStream = new Bitstream(in);
			
	        new Thread(new Runnable() {
	            public void run() {
	              	Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

	              	track.play();
	                boolean done = false;
	                // Decode loop
	                try {
	    				// readFrame blocks on the pipe until data arrives and returns null at end
	    				// of stream. Any exception in the catch list ends this thread without a
	    				// state broadcast.
	    				while (!done && (isInterrupted == false)) {
						    javazoom.jl.decoder.Header frameHeader = bitStream.readFrame();
						    if (frameHeader == null) {
						        done = true;
						    } else {

						        SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(frameHeader, bitStream);
						        // A frame whose rate or channel count differs from the track
						        // replaces it; for example a 22050 Hz mono frame against a stereo
						        // Config.SAMPLERATE track builds a new mono 22050 Hz track.
						        if (track.getSampleRate() != samples.getSampleFrequency() || track.getChannelCount() != samples.getChannelCount()) {
						        	track.release();
						        	track = new AudioTrack(AudioManager.STREAM_MUSIC, samples.getSampleFrequency(), samples.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM);
						        	track.play();
						        }
						        track.write(samples.getBuffer(), 0, samples.getBufferLength());
						        // state stays PLAYING afterwards, so this broadcast is sent once,
						        // after the first written frame.
						        if ((state != PLAYING) && (isInterrupted == false)) {
				        			state = PLAYING;
				        			handler.post(sendStateToUI);
								}
						        // Each readFrame must be closed before the next one is read.
						        bitStream.closeFrame();
						    }
	    				}
				    } catch (DecoderException | BitstreamException | NullPointerException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
				    	
				    } 
	               
	            }
	        }).start();
	        
		 }
		 else{
		        // AACPlayer opens its own connection to mediaUrl and reports through the callbacks
		        // below.
		        aacplayer = new AACPlayer(this);
		        aacplayer.playAsync(mediaUrl);
		 }	
			
	}

	/**
	 * Posted to the main thread, it keeps the text between "='" and "';". For
	 * "StreamTitle='Song';" start is 11 and end 17, so substring(13, 17) gives "Song". Without
	 * both markers, or with "='" at index 0, nothing changes.
	 */
	private void updateTitle() {
		Runnable updater = new Runnable() {
			public void run() {
				int start = strTitle.indexOf("='");
				int end = strTitle.indexOf("';");
				if (start > 0 && end > 0) {
					strTitle = strTitle.substring(start + 2, end);
					note.icon=R.drawable.notification;
					note.tickerText = strTitle;
					note.when=0;
					Intent intent = new Intent(StreamingMediaPlayer.this, PlayerActivity.class);
			    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			     	PendingIntent pi = PendingIntent.getActivity(StreamingMediaPlayer.this, 0 ,intent, 0);
			    	note.setLatestEventInfo(StreamingMediaPlayer.this, getString(R.string.app_name) , strTitle ,pi);
			    	note.flags |= Notification.FLAG_NO_CLEAR;
			    	startForeground(1, note);
					handler.post(sendUpdatesToUI);
				}
			}
		};
		handler.post(updater);
	}

	/**
	 * Reads strTitle when it runs, so it sends the title current at that moment.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			updateIntent.putExtra("title", strTitle);
			sendBroadcast(updateIntent);
		}
	};

	private Runnable sendStateToUI = new Runnable() {
		public void run() {
			stateIntent.putExtra("state", state);
			sendBroadcast(stateIntent);
		}
	};

	/**
	 * isInterrupted is set first so both loops stop at their next check. Closing the pipe and
	 * shutting down the connection manager end reads the threads may be blocked in.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		isInterrupted = true;
		if (track != null) {
			track.pause();
	        track.flush();
	        track.stop();
	        track.release();
		}

		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (bitStream != null) {
				bitStream.close();
			}
		    // The AAC path has its STOPPED broadcast in playerStopped and playerException.
		    if(isMP3){
    			state = STOPPED;
    			handler.post(sendStateToUI);
		    }
		} catch (IOException e) {
			state = STOPPED;
			handler.post(sendStateToUI);
			e.printStackTrace();
		} catch (BitstreamException e) {
			e.printStackTrace();
		}
		if (httpClient != null ) {
			httpClient.getConnectionManager().shutdown();			
		}
		if ( aacplayer != null ) {
			aacplayer.stop();
			aacplayer = null;

		}
	}

		

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void playerAudioTrackCreated(AudioTrack audioTrack) {
	}

	/**
	 * stopSelf leads to onDestroy, which stops the player again and clears aacplayer.
	 */
	@Override
	public void playerException(Throwable t) {
		state = STOPPED;
		handler.post(sendStateToUI);
		if ( aacplayer !=null ) {
			aacplayer.stop();
		}
		stopSelf();
	}

	/**
	 * Unlike updateTitle, the value is used as is, and stationName is the notification title.
	 */
	@Override
	public void playerMetadata(String key, String value) {
		if ("StreamTitle".equals(key) || "icy-description".equals(key) ) {
			strTitle = value ;
			handler.post(sendUpdatesToUI);
			note.icon=R.drawable.notification;
			note.tickerText = strTitle;
			note.when=0;
			Intent intent = new Intent(this, PlayerActivity.class);
	    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     	PendingIntent pi = PendingIntent.getActivity(this, 0 ,intent, 0);
	    	note.setLatestEventInfo(this, stationName , strTitle ,pi);
	    	note.flags |= Notification.FLAG_NO_CLEAR;
	    	startForeground(1, note);
	    }
	}

	/**
	 * Switches to PLAYING on the first callback reporting playback, then does nothing more.
	 */
	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		if (isPlaying) {
			if (state != PLAYING) {
				state = PLAYING;
				handler.post(sendStateToUI);
			}
		}
	}

	/**
	 * Shows the station name with an empty text line until metadata arrives.
	 */
	@Override
	public void playerStarted() {
		note.icon=R.drawable.notification;
		note.tickerText = stationName;
		note.when=0;
		Intent intent = new Intent(this, PlayerActivity.class);
    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
     	PendingIntent pi = PendingIntent.getActivity(this, 0 ,intent, 0);
    	note.setLatestEventInfo(this, stationName , " " ,pi);
    	note.flags |= Notification.FLAG_NO_CLEAR;
    	startForeground(1, note);
	}

	@Override
	public void playerStopped(int perf) {
		state = STOPPED;
		handler.post(sendStateToUI);
		if (aacplayer != null) {
			aacplayer.stop();
		}
	}
}
