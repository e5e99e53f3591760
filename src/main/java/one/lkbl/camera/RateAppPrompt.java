/*
 * Shows a dialog asking the user to rate the app, under the PromptScheduler key "RATE_APP", and
 * can also open a share chooser that sends the app's store link. The "rate now" button opens the
 * store page, "no thanks" calls neverShowAgain, and "later" only closes the dialog.
 */
package one.lkbl.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class RateAppPrompt extends PromptScheduler {
    public RateAppPrompt(Context context) {
        // The numeric arguments are read by PromptScheduler.
        super("RATE_APP", 6, 4, 8, 120000, context);
    }

    @Override
    protected boolean showDialog(Runnable confirmAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RateAppPrompt.this.openStore();
            }
        });
        // A null listener only dismisses the dialog, without calling neverShowAgain.
        builder.setNegativeButton(R.string.later, null);
        builder.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RateAppPrompt.this.neverShowAgain();
            }
        });
        builder.show();
        return true;
    }

    public void openStore() {
        // The prompt is marked as never to be shown again before the store is launched, so that is
        // recorded even if startActivity throws.
        neverShowAgain();
        this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + this.context.getPackageName())));
    }

    public void shareApp() {
        // Any failure, such as no app able to take the send intent, is logged and not rethrown.
        try {
            String shareUsingSelect = this.context.getResources().getText(R.string.share_app_using).toString();
            String shareSubject = this.context.getResources().getText(R.string.share_app_subject).toString();
            String packageName = this.context.getPackageName();
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.SUBJECT", shareSubject);
            sendIntent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=" + packageName);
            this.context.startActivity(Intent.createChooser(sendIntent, shareUsingSelect));
        } catch (Exception e) {
            Log.e("LKBL", "ShareApp: " + e.getMessage());
        }
    }
}
