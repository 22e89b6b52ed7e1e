package fr.seltenex.vocalphone;

import android.content.Context;
import android.widget.ImageView;

/**
 * The bar drawn between two pins over the part of the audio that the scissors cut. Its height is
 * half a pin's, as it is drawn a quarter of a pin below the pins' top.
 */
public class CutBarre
{
	private int height;
	private ImageView image=null;

	public CutBarre(Context context)
	{
		image = new ImageView(context);
		height = 15;
	}

	public int getHeight()
	{
		return height;
	}

	public ImageView getImage() 
	{
		return image;
	}

	public void setImage(ImageView image) 
	{
		this.image = image;
	}
}
