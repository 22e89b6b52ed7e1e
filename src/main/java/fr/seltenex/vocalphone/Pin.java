/*
 * Wraps a clickable ImageView with a two-state mode, plus size, position and value fields for
 * callers. Each click flips mode and re-applies it through setMode, which sets a green background
 * for true and a red one for false. The constructor sets no background, so the image has none
 * until the first click or setMode call.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class Pin
{
	private int position;
	private int height;
	private int width;
	
	private int value;
	public boolean isVisible=true;
	private ImageView image=null;
	/**
	 * Starts true, so the first click turns it false and shows the red background.
	 */
	private boolean mode=true;

	
	public Pin(Context context)
	{
		image = new ImageView(context);
		height = 30;
		width = 30;
		position=0;
		
		image.setClickable(true);
        image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = !mode;
				changeModeActivate();
				
			}
		});
	}

	
	public int getValue() 
	{
		return value;
	}

	public void setValue(int value) 
	{
		this.value = value;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height) 
	{
		this.height = height;
	}

	public int getWidth() 
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
       
       
	public boolean isVisible()
	{
		return isVisible;
	}


	public void setVisible(boolean visible)
	{
		isVisible = visible;
	}


	public ImageView getImage() 
	{
		return image;
	}


	public void setImage(ImageView image) 
	{
		this.image = image;
	}


	public boolean isMode()
	{
		return mode;
	}


	public void setMode(boolean mode) 
	{
		this.mode = mode;
		if(mode)
			image.setBackgroundResource(R.drawable.boutonvert);
		else
			image.setBackgroundResource(R.drawable.boutonrouge);
	}

	
	
	/**
	 * Re-applies the current mode's background without changing the mode.
	 */
	public final void changeModeActivate()
	{			
		setMode(mode);		
	}


	public int getPosition() 
	{
		return position;
	}


	public void setPosition(int position) 
	{
		this.position = position;
	}
	
       
       
}
