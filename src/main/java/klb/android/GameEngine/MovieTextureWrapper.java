package klb.android.GameEngine;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

/**
 * Plays a movie into a SurfaceTexture bound to an external GL texture. The fields movieID and next
 * let instances be chained.
 */
public class MovieTextureWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
	private MediaPlayer                m_mediaPlayer;
	public AssetFileDescriptor        m_movieAsset;
	public SurfaceTexture        m_renderTexture;
	public Surface               m_renderSurface;
	

	private boolean              m_isPlay;
	public boolean               m_finished;
	public int                   m_height;
	public int                   m_width;
	public float[]               m_matrix;
	
	public float                 m_leftUV;
	public float                 m_topUV;
	public float                 m_rightUV;
	public float                 m_bottomUV;
	
	
	
	public int                   movieID;
	public MovieTextureWrapper          next;
	public boolean			m_isInited;
	
	public MovieTextureWrapper() {
		super();
		m_isInited = false;
		m_isPlay = false;
		m_height = 1;
		m_width = 1;
		m_finished = true;
	}
	
	/**
	 * id is the GL texture name. A value of -1 for either dimension means use the video's real
	 * size. Any exception returns false and leaves the created objects for close().
	 */
	public boolean createMovie(String path, int id, int movieWidth, int movieHeight)
	{
		try
		{
			m_finished = true;
			m_mediaPlayer = new MediaPlayer();
			
			m_mediaPlayer.setOnErrorListener(this);
			m_mediaPlayer.setOnPreparedListener(this);
			m_mediaPlayer.setOnCompletionListener(this);
			m_mediaPlayer.setOnSeekCompleteListener(this);
			
			m_mediaPlayer.setDataSource(path);

			// create a SurfaceTexture, with an external texture name,
	    	// then create a Surface with that SurfaceTexture, and pass
	    	// that Surface to the MediaPlayer
			m_renderTexture = new SurfaceTexture(id);
			m_renderSurface = new Surface(m_renderTexture);
			m_mediaPlayer.setSurface(m_renderSurface);
			
			// prepare() is synchronous, so the video size can be read right after it.
			m_mediaPlayer.prepare();
			
			if (movieWidth == -1 || movieHeight == -1)
			{
				// use real width & height
        		m_height = m_mediaPlayer.getVideoHeight();
				m_width = m_mediaPlayer.getVideoWidth();
			}
			else
			{
				// use virtual dimensions
				m_width = movieWidth;
				m_height = movieHeight;
			}
			
			// Full-texture UVs hold until the first updateTexture call.
			m_matrix = new float[16];
			m_leftUV = 0.0f;
			m_topUV = 0.0f;
			m_rightUV = 1.0f;
			m_bottomUV = 1.0f;
			
			m_mediaPlayer.start();
			m_isPlay = true;
			// The first seek completes into onSeekComplete, which pauses the movie. It therefore
			// waits paused at the start, with m_isPlay false, until setPlay, unless setPlay came first.
			m_mediaPlayer.seekTo(0);
			m_mediaPlayer.setLooping(true);
			m_finished = false;
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Query codes 0 to 5 give width, height, left, top, right and bottom. Any other code gives 0.
	 */
	public float getInfo(int qryType)
	{
		switch (qryType) {
		case 0:
			return this.m_width;
		case 1:
			return this.m_height;
		case 2:
			return this.m_leftUV;
		case 3:
			return this.m_topUV;
		case 4:
			return this.m_rightUV;
		case 5 :
			return this.m_bottomUV;
		default:
			return 0.0f;
		}
	}
	
	public void close()
	{
		// Each release has its own try, so one failure does not stop the later ones.
		try 
		{
			if (m_mediaPlayer != null)
			{
				m_mediaPlayer.release();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			if (m_movieAsset != null)
				m_movieAsset.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			if (m_renderSurface != null)
				m_renderSurface.release();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			if (m_renderTexture != null)
				m_renderTexture.release();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		movieID		= -1;
		next		= null;	
		m_movieAsset	= null;
		m_mediaPlayer	= null;
		m_renderTexture = null;
		m_renderSurface = null;
		m_height		= 1;
		m_width			= 1;
	}
	
	
	public void setPause()
	{
		if (!m_isPlay) return;
		m_mediaPlayer.pause();
		m_isPlay = false;
	}
	
	public void setPlay()
	{
		// A play before the first seek completes ends the hold, so that seek does not pause it.
		if (m_isPlay && m_isInited) return;
		m_isInited = true;
		m_mediaPlayer.start();
		m_isPlay = true;
	}
	
	/**
	 * Pauses without clearing m_isPlay, so setPlayOnResume restarts only a movie that was playing.
	 */
	public void setPauseOnResign()
	{
		if (!m_isPlay) return;
		m_mediaPlayer.pause();
	}
	
	public void setPlayOnResume()
	{
		if (!m_isPlay) return;
		m_mediaPlayer.start();
	}
	
	public void resetLoop()
	{
		m_mediaPlayer.setLooping(!m_mediaPlayer.isLooping());
	}

	/**
	 * updateTexImage must run on the thread whose GL context owns the texture.
	 */
	public	void updateTexture()
	{
		m_renderTexture.updateTexImage();
		m_renderTexture.getTransformMatrix(m_matrix);
		// The matrix is column-major: s' = m[0]s + m[4]t + m[12], t' = m[1]s + m[5]t + m[13].
		m_leftUV	= m_matrix[12];
		m_topUV		= m_matrix[13];
		m_rightUV	= m_matrix[0] + m_matrix[4] + m_matrix[12];
		m_bottomUV	= m_matrix[1] + m_matrix[5] + m_matrix[13];
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Returning false makes MediaPlayer call onCompletion, which marks the movie finished.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{	
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		m_finished = true;
	}

	// after the first seek, hold the movie paused until it is played
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d("jni", "onSeekComplete");
		if (!m_isInited) {
			mp.pause();
			m_isPlay = false;
			m_isInited = true;
		}
	}

}
