/*
 * Shows one DicteeParam as a label and value pair; the constructor does not set txt_label or
 * txt_value, so both must be assigned before bind.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WorkflowItemView extends LinearLayout {


    TextView txt_label;

    TextView txt_value;


    public WorkflowItemView(Context context) {
        super(context);
    }


    public void bind(DicteeParam dicteeParam) {
        txt_label.setText(dicteeParam.label);
        txt_value.setText(dicteeParam.value);
    }

}
