/*
 * Shows a five-star rating prompt at widening app-run intervals and sends the user either to the
 * store page or to a thanks dialog. showIfDue checks the rating info and two counters kept in the
 * "ARpreferences" file, records the showing, then constructs the dialog, whose constructor shows
 * it at once. onCreate plays a staggered pop-in of the stars and wires star taps only after it
 * ends. Each tap fills the stars up to the tapped one and swaps the title, message, image and
 * button text. The button opens the store for five stars and a thanks dialog otherwise; dismiss
 * then undoes the orientation lock and, unless the thanks dialog was opened, the banner pause.
 */
package com.cydafen.OldPhoneRingtones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import helpers.ActivityHelper;

public class RatingDialog extends Dialog {
    public RatingDialog(AdActivity activity, boolean keepOrientation) {
        super(activity, R.style.MyDialogFadeAnimation);
        this.activity = activity;
        this.keepOrientation = keepOrientation;
        // Portrait is locked unless the caller asked to keep the orientation; dismiss unlocks
        // under the same condition.
        if(!keepOrientation) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.pauseBanner();
        setCanceledOnTouchOutside(true);
        // show() triggers onCreate, which reads activity, so both fields must be assigned before
        // this call.
        show();
    }

    /**
     * Star view ids in rating order: index i stands for i + 1 stars, and the lists below are
     * indexed the same way.
     */
    private static final List starIds = Arrays.asList(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5);
    /**
     * Titles per star index: one to three stars share the first string, while four and five stars
     * each get their own.
     */
    private static final List titleIds = Arrays.asList(R.string.rate_title1, R.string.rate_title1, R.string.rate_title1, R.string.rate_title2, R.string.rate_title3);
    /**
     * Messages per star index: one to three stars share the first string, four and five stars
     * share the second.
     */
    private static final List messageIds = Arrays.asList(R.string.rate_message1, R.string.rate_message1, R.string.rate_message1, R.string.rate_message2, R.string.rate_message2);
    private static final List imageIds = Arrays.asList(R.drawable.rate_dialog_image_1, R.drawable.rate_dialog_image_2, R.drawable.rate_dialog_image_3, R.drawable.rate_dialog_image_4, R.drawable.rate_dialog_image_5);
    /**
     * Runs that must pass since the previous showing before the next one, indexed by how many
     * times the dialog has been shown; four entries cap it at four showings.
     */
    private static final List runThresholds = Arrays.asList(2, 5, 10, 15);
    AdActivity activity;
    private boolean keepOrientation = false;
    /**
     * Set only when the thanks dialog is opened, which keeps dismiss from resuming the banner.
     */
    private boolean rated = false;

    /**
     * @return number of stars currently filled
     */
    private int computeFilledStars() {

        // Counts selected stars from the left and stops at the first unselected one; because
        // updateStars always selects a prefix, this equals the rating. With stars 1 to 3 selected
        // it returns 3, and with all selected it returns 5.
        for (int i=0; i<starIds.size(); i++) {
            View v = findViewById((int) starIds.get(i));
                if (!v.isSelected()) return i;
        }
        return starIds.size();
    }

    /**
     * @param index updates all star images according to the rating of the given one
     */
    private void updateStars(int index) {
        View v;
        for (int i=0; i<starIds.size(); i++) {
            v = findViewById((int)starIds.get(i));
            // Selects stars 0 through index, so index 2 lights three stars and clears the other
            // two.
            v.setSelected(i<=index);
        }
        //texts change
        v = findViewById(R.id.rate_title);
        ((TextView)v).setText((int) titleIds.get(index));
        v = findViewById(R.id.rate_message);
        ((TextView)v).setText((int) messageIds.get(index));
        v = findViewById(R.id.rate_image);
        ((ImageView)v).setImageDrawable(activity.getResources().getDrawable((int) imageIds.get(index)));
        // Only the last index, five stars, gets the rate_rate label; every lower rating gets
        // rate_store.
        v = findViewById(R.id.rate_rate);
        ((Button)v).setText(index == starIds.size()-1 ? R.string.rate_rate : R.string.rate_store);
    }

    View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i=0; i<starIds.size(); i++) {
                if (view.getId() == (int) starIds.get(i)) {
                    updateStars(i);
                    break;
                }
            }
            // The rate button is enabled after any star tap.
            findViewById(R.id.rate_rate).setEnabled(true);
        }
    };


    /**
     *
     * @param activity the activity to check setting
     * @param keepOrientation should keep orientation unchanged?
     * @param forceFirstTime show on the first try regardless of the run count
     * @return true if the dialog was shown, false otherwise
     */
    public static boolean showIfDue(AdActivity activity, boolean keepOrientation, boolean forceFirstTime) {
        ActivityHelper.RatingInfo rateinfo = ActivityHelper.getRatingInfo(activity);
        // Disabled rating info stops all further showings.
        if (rateinfo.ratingDisabled) return false; //disabled

        SharedPreferences prefs = activity.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE);
        int shownCount = prefs.getInt("ratingDlgRunCnt", 0);

        // shownCount counts past showings; once it reaches 4 the dialog is never shown again,
        // which also keeps runThresholds.get below in range.
        if(shownCount >= runThresholds.size()) return false; //no more tries

        //disabled in landscape orientation
        if(activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return false;

        int runAtLastShowing = prefs.getInt("ratingDlgAppRunCnt", 0);

        // forceFirstTime skips only the first threshold. Example: after the first showing at run
        // 2, shownCount is 1 and runAtLastShowing is 2, so the next showing needs
        // appRunCount >= 2 + 5 = 7.
        if (rateinfo.appRunCount >= runAtLastShowing + (int) runThresholds.get(shownCount) || (forceFirstTime && shownCount == 0)) {
            // Both counters are saved before the dialog opens, so a dialog the user just dismisses
            // still counts as shown; apply writes them asynchronously.
            SharedPreferences.Editor editor=prefs.edit();
            editor.putInt("ratingDlgRunCnt", shownCount+1);
            editor.putInt("ratingDlgAppRunCnt", rateinfo.appRunCount);
            editor.apply();
            // The constructor shows the dialog, so the new instance does not need to be kept.
            new RatingDialog(activity, keepOrientation);
            return true;
        }

        return false;
    }

    @Override
    public void dismiss() {

        super.dismiss();
        // Orientation is reset only when the constructor locked it.
        if(!keepOrientation) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if(!rated) activity.resumeBanner();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = activity.getLayoutInflater().inflate(R.layout.rate_dialog, null);
        setContentView(contentView);

        View v;
        // Every star starts selected and scaled to zero, so the stars pop in filled; the animation
        // end listener clears them afterwards.
        for(int i=0; i< starIds.size(); i++) {
            v = findViewById((int) starIds.get(i));
            v.setSelected(true);
            v.setScaleX(0);
            v.setScaleY(0);
        }


        findViewById(R.id.rate_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True only with all five stars filled, and that path marks the app rated and
                // opens its store page.
                if (computeFilledStars() > starIds.size()-1) {
                    ActivityHelper.markRated(activity);
                    ImagesActivity.openAppStorePage(activity, activity.getPackageName());
                } else {
                    // Lower ratings do not mark the app rated; they open the thanks dialog instead
                    // and leave the banner paused after dismiss.
                    rated = true;
                    new ThanksDialog(activity);
                }
                // The dialog is dismissed on both paths, after the next screen has been started.
                dismiss();
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Each star scales from 0 to 1 on both axes in 150 ms with an overshoot, so it briefly
        // grows past full size.
        ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.star1), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        anim1.setInterpolator(new OvershootInterpolator());
        anim1.setDuration(150);
        ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.star2), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        anim2.setInterpolator(new OvershootInterpolator());
        anim2.setDuration(150);
        ObjectAnimator anim3 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.star3), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        anim3.setInterpolator(new OvershootInterpolator());
        anim3.setDuration(150);
        ObjectAnimator anim4 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.star4), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        anim4.setInterpolator(new OvershootInterpolator());
        anim4.setDuration(150);
        ObjectAnimator anim5 = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.star5), PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1));
        anim5.setInterpolator(new OvershootInterpolator());
        anim5.setDuration(150);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only after the pop-in are the rating controls shown and star taps wired, so taps
                // during the animation do nothing; clearing the stars lets the user pick a rating
                // from zero.
                findViewById(R.id.rate_ui).setVisibility(View.VISIBLE);
                for (int i=0; i< starIds.size(); i++) {
                    findViewById((int) starIds.get(i)).setOnClickListener(starClickListener);
                    findViewById((int) starIds.get(i)).setSelected(false);
                }
            }
        });
        // The five animations play one after another from star1 to star5, so the whole pop-in
        // takes about 750 ms.
        set.playSequentially(anim1, anim2, anim3, anim4, anim5);
        set.start();

    }



}
