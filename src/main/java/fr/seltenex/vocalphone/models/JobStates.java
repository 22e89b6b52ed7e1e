/*
 * Lists the states a sent job can report. Each state maps to a localized display label taken from
 * the Android string resources.
 */
package fr.seltenex.vocalphone.models;

import android.content.Context;

import fr.seltenex.vocalphone.R;

public enum JobStates {
    Sent,
    CheckedOutByRecipient,
    Finished,
    InterruptedByRecipient,
    CheckedOutByAuthor,
    InterruptedByAuthor,
    Deferred,
    Deleted;

    /**
     * Returns the resource string for this constant through context.getString. Every current
     * constant has its own case. The default branch, which returns the bare constant name, is
     * reached only by a constant added without a case.
     */
    public String toLabel(Context context) {
        switch (this) {
            case Sent:
                return context.getString(R.string.job_state_sent);
            case CheckedOutByRecipient:
                return context.getString(R.string.job_state_checked_out_by_recipient);
            case Finished:
                return context.getString(R.string.job_state_finished);
            case InterruptedByRecipient:
                return context.getString(R.string.job_state_interrupted_by_recipient);
            case CheckedOutByAuthor:
                return context.getString(R.string.job_state_checked_out_by_author);
            case InterruptedByAuthor:
                return context.getString(R.string.job_state_interrupted_by_author);
            case Deferred:
                return context.getString(R.string.job_state_deferred);
            case Deleted:
                return context.getString(R.string.job_state_deleted);
            default:
                return name();
        }
    }
}
