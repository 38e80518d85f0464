package com.milelia.sound.audiofile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Scrolling waveform: each push drops pointsPerBatch old samples and appends as many, one per stride
 * of new bytes, drawn as vertical lines around the middle.
 */
public class WaveView extends View {
	private boolean recording;

	private float[] waveformPoints;
	private int pointsPerBatch;
	private ArrayList<Float> samples;
	private int numberOfPoints;
	private Paint axisPaint;
	private float viewWidth;
	private float viewHeight;
	
	private float upperY; 
	private float lowerY;
	private float bandHeight;
	private float centerLine;
	
	private Paint linePaint;
	private float sampleScale;
	private float midY;
	private float totalWidth;
	private float xStep;

	public WaveView(Context context, AttributeSet attrs) {

		super(context, attrs);
		recording = false;
		pointsPerBatch = 0;
		numberOfPoints = 0;
		samples = new ArrayList<Float>();
	}

	
	public synchronized void drawWaveform(Canvas g) {
		g.drawLines(waveformPoints, linePaint);
	}
	
	/**
	 * Reads the totalBytes bytes ending at offset; offset must be at least totalBytes, and
	 * setupVisualDataStructures must run first or pointsPerBatch is zero.
	 */
	public synchronized void pushAudioSamples(byte[] data, int offset, int totalBytes) {
		// advance pointer
		int stride = totalBytes/pointsPerBatch;
		
		for (int i = 0; i < pointsPerBatch; i++) {
			samples.remove(0);
		}

		float total = 0.0f;
		int min = offset - totalBytes;

		// fill new points
		for (int i = min; i < min + pointsPerBatch * stride; i += stride) {

			// read a big endian 16-bit sample and scale it to the band height
			ByteBuffer bb = ByteBuffer.allocate(2);		
			bb.put(data[i]);
			bb.put(data[i+1]);
			
		    // Full scale 32767 times sampleScale gives about half the band height on each side of
		    // midY.
		    total = bb.getShort(0)*sampleScale;

			samples.add(total);
		}

		// pad with zeros if there are fewer samples than points
		if (samples.size() != numberOfPoints) {

			while (samples.size() < numberOfPoints) {
				samples.add(0.0f);
			}
		}

		
		// read in values
		int totalLines = 0;
		float x = 0;
		
		// Four floats per sample, one line from midY-sample to midY+sample, capped at the array
		// length.
		for (int i = 0; i < samples.size() && totalLines < waveformPoints.length; i++) {

			float sample =	samples.get(i).floatValue();

			waveformPoints[totalLines++] = x;
			waveformPoints[totalLines++] = (midY-sample);
			waveformPoints[totalLines++] = x;
			waveformPoints[totalLines++] = (midY+sample);

			x+=xStep;
		}

		postInvalidate();
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		
		//reset canvas
		canvas.drawColor(Color.rgb(45, 45, 45));
		
		// draw center line
		canvas.drawLine(0, centerLine, viewWidth, centerLine,	axisPaint);
		
		// draw current recording
		if (recording) {
			drawWaveform(canvas);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		//draw waveform between 1/3 - 2/3 of view height
		upperY = (viewHeight/3)*1;
		lowerY = (viewHeight/3)*2;
		bandHeight = lowerY-upperY;
		
		centerLine = viewHeight/2;
		
		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setColor(Color.rgb(0, 128, 128));
		
		float axisWidth = viewHeight/180;
		
		if	(axisWidth<1) axisWidth = 1.0f;
		
		axisPaint.setStrokeWidth(axisWidth);
		axisPaint.setAlpha(128);
		
		// Maps a 16-bit sample onto the band; 32768 gives half of bandHeight each side of midY.
		sampleScale = bandHeight / 2 / 32768;
		midY = viewHeight/2;

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.rgb(0, 128, 128));
		
		// Line width of one percent of the view width.
		linePaint.setStrokeWidth(viewWidth/100);
		
		totalWidth = viewWidth;
	}


	public void setRecording(boolean val) {
		recording = val;
	}

	/**
	 * Must run after onSizeChanged, since xStep uses totalWidth; an unlisted rate leaves the old
	 * buffers, now with an empty sample list.
	 */
	public void setupVisualDataStructures(int sampleRate) {
		samples.clear();

		switch (sampleRate) {
		case 8000:

			for (int i = 0; i < 600; i++) {
				samples.add(0.0f);
			}

			xStep = totalWidth/600;			
			numberOfPoints = 600;
			// 600 points shifted 50 at a time, twelve pushes to scroll the whole width.
			pointsPerBatch = 50;
			waveformPoints = new float[4 * numberOfPoints];
			
			
			break;

		case 16000:

			for (int i = 0; i < 600; i++) {
				samples.add(0.0f);
			}

			xStep = totalWidth/600;			
			numberOfPoints = 600;
			pointsPerBatch = 50;
			waveformPoints = new float[4 * numberOfPoints];
			
			break;

		case 44100:
			for (int i = 0; i < 1260; i++) {
				samples.add(0.0f);
			}

			xStep = totalWidth/1260;			
			numberOfPoints = 1260;
			pointsPerBatch = 105;
			waveformPoints = new float[4 * numberOfPoints];
			
			break;
		}
	}
}
