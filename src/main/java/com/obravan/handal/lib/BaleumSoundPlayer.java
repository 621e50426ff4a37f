/*
 * Plays raw 16-bit mono PCM bytes through an AudioTrack on a background thread. setDataSource
 * copies the bytes into a reusable buffer and marks it loaded. play then starts a thread that
 * streams the buffer and reports success or the error message to the listener on the activity's UI
 * thread. mPlaying guards both calls, so the data can't be swapped and a second playback can't
 * start until the current one ends.
 */
package com.obravan.handal.lib;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class BaleumSoundPlayer {
    private boolean mLoaded = false;
    /**
     * Sample rate in Hz handed to AudioTrack; it stays 16000 unless setDataSource sets another.
     */
    private int mSamples = 16000;
    private byte[] mSoundData = null;
    private int mSoundDataLength = 0;
    private boolean mPlaying = false;
    private SoundPlayCompleteListener mCompleteListener = null;
	private Activity mActivity = null;
	private String mError = "";
	private boolean mSuccess = false;
    
	public BaleumSoundPlayer(Activity context){
		mActivity = context;
	}
	
	public void setCompleteListener(SoundPlayCompleteListener listener){
		mCompleteListener = listener;
	}
	
	/**
	 * Returns false and changes nothing while playing or when data is null. Example: 3200 bytes at
	 * offset 0 and 16000 Hz hold 1600 samples, a tenth of a second.
	 */
	public boolean setDataSource(byte[] data, int offset, int samples){
		boolean result = false;
		
		if(!mPlaying && data != null ){
			mLoaded = false;
			mSamples = samples;
			
			// The buffer only grows, so shorter clips reuse it; mSoundDataLength, not the array
			// length, bounds playback.
			if(mSoundData == null || mSoundData.length < data.length)
				mSoundData = new byte[data.length];
			
			System.arraycopy(data, offset, mSoundData, 0, data.length - offset);
			mSoundDataLength = data.length - offset;
			mLoaded = true;
			result = true;
			
		}
		
		return result;
	}
	
	public boolean isPlaying(){
		return mPlaying;
	}
	
	public void play(){
		if(!mPlaying){
			// Set before the thread starts, so a second play call returns at once instead of
			// starting overlapping output.
			mPlaying = true;
			Thread thread = new Thread(){
				public void run() {
					playSound();
				}
			};

			thread.start();
		}
	}
	
	private void playSound(){
		mError = "";
		mSuccess = false;
		try{
			if(mLoaded){

				int minBufferSize = AudioTrack.getMinBufferSize(mSamples, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				@SuppressWarnings("deprecation")
				AudioTrack	audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSamples, 
															AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
															minBufferSize, AudioTrack.MODE_STREAM);        							            			
				// Writes go out in 1024-byte slices of 512 samples each, and in MODE_STREAM each
				// write blocks until the track takes the data. Example: 2500 bytes go as 1024,
				// 1024 and 452.
				final int BUFFERSIZE = 1024;
				int index = 0;
				int playlength = 0;

				try{
					audioTrack.play(); 

					while(index < mSoundDataLength){
						playlength = Math.min(BUFFERSIZE, mSoundDataLength - index);
						audioTrack.write(mSoundData, index, playlength);
						index += playlength;
					}	

					audioTrack.stop();
				}finally{
					// Released also when play, write or stop throws.
					audioTrack.release();
				}

				mSuccess = true;
			}else{
				mError = "Not Loaded";
			}
		}catch(Exception e){
			mError = e.getMessage();
		}
	
		// Cleared before the listener runs, so the listener may load new data and call play again.
		mPlaying = false;

		if(mCompleteListener != null){
			// The listener runs on the UI thread, not the playback thread, and gets the success
			// flag and the error text, which is empty on success.
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mCompleteListener.onSoundPlayComplete(BaleumSoundPlayer.this, mSuccess, mError);
				}
			});
		}
	}
	
    public interface SoundPlayCompleteListener {
        public void onSoundPlayComplete(BaleumSoundPlayer player, boolean success, String result);
    }
}
