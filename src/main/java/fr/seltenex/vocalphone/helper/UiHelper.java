package fr.seltenex.vocalphone.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import fr.seltenex.vocalphone.R;

import java.util.List;

/**
 * Builds and shows AlertDialogs on the given activity.
 */
public final class UiHelper {

    /**
     * Permet de lancer un afficher a deux choix
     * @param title
     * @param message
     * @param activity
     * @param onClickListener1
     * @param positiveChoice
     * @param onClickListener2
     * @param negativeChoice
     */
    public static void displayMessage(String title, String message, Activity activity, final DialogInterface.OnClickListener onClickListener1, String positiveChoice, final DialogInterface.OnClickListener onClickListener2, String negativeChoice){
        // A null listener is accepted by AlertDialog, and that button then just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        		
        builder.setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveChoice, onClickListener1)
        .setNegativeButton(negativeChoice, onClickListener2);
        builder.show(); 
        
    }
    
    /**
     * Permet de lancer un afficher a deux choix sans title
     * @param activity
     * @param onClickListener1
     * @param positiveChoice
     * @param onClickListener2
     * @param negativeChoice
     */
    public static void displayMessage( Activity activity, final DialogInterface.OnClickListener onClickListener1, String positiveChoice, final DialogInterface.OnClickListener onClickListener2, String negativeChoice){
    	 // Shown as a list with no title: index 0 calls onClickListener1 and index 1 calls
    	 // onClickListener2. Both must be non-null, or tapping that item throws.
    	 final String[] items={positiveChoice,negativeChoice};
    	  
    	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	
    	            builder.setItems(items, new DialogInterface.OnClickListener() {
    	              public void onClick(DialogInterface dialog, int item) {
    	                if(item==0){
    	                	onClickListener1.onClick(dialog, item);
    	                }else if(item==1){
    	                	onClickListener2.onClick(dialog, item);
    	                }
    	              }
    	            });
    	            builder.show();
    }
    
    
    
    
    /**
     * Permet de lancer un afficher a trois choix
     * @param title
     * @param message
     * @param activity
     * @param onClickListener1
     * @param positiveChoice
     * @param onClickListener2
     * @param negativeChoice
     * @param onClickListener3
     * @param neutralChoice
     */
    public static void displayMessage(String title, String message, Activity activity, final DialogInterface.OnClickListener onClickListener1, String positiveChoice, final DialogInterface.OnClickListener onClickListener2, String negativeChoice,final DialogInterface.OnClickListener onClickListener3, String neutralChoice ){      
            // Display order is positive, neutral, negative, so index 1 goes to onClickListener3
            // and index 2 to onClickListener2. Keep the switch in step with this array.
            final String[] items={positiveChoice,neutralChoice,negativeChoice};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title)
            .setItems(items, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                	onClickListener1.onClick(dialog, item);
                	break;
                case 1:
                	onClickListener3.onClick(dialog, item);
                	break;
                case 2:
                	onClickListener2.onClick(dialog, item);
                	break;
                }
              }
            });
            builder.show();
    }
    
    
    /**
     * Permet de lancer un afficher a plusieurs choix
     * @param title
     * @param chooses
     * @param activity
     * @param onClickListener
     */
    public static void displayListChoice(String title, List<String> chooses, Activity activity, final DialogInterface.OnClickListener onClickListener){
    	// A null activity shows nothing. The index passed to the listener follows the order of
    	// chooses.
    	if(activity==null)return;
    	AlertDialog.Builder builder=new AlertDialog.Builder(activity);
    	builder.setTitle(title)
		.setItems(chooses.toArray(new String[chooses.size()]), onClickListener).show();
		
		
	}
    
    
    
    
  /**
   * Permet d'afficher un message sans choix
   * @param message
   * @param activity
   */
	public static void displayAlert(String message, Activity activity){
		
		// The OK listener does nothing, so the button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setMessage(message).setPositiveButton(R.string.Ok_str,new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
					
				}
		}).show();
	}



}
