/*
 * Shows a full-screen, non-cancelable stitching progress dialog with an estimated time left and a
 * rotating tip line. After construction, startTimingWithPredicateTotalSeconds starts a repeating
 * 1500 ms tick posted on leftTimeTv, which advances the counters and redraws both texts.
 * setStitchStep changes the step name used in the tip rotation, and dismiss ends the tick chain.
 * Ticks run on the main thread through the view's post queue.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.milelin.qjxiuandr.R;

public class StitchWaitDialog extends Dialog {
    /**
     * Set by dismiss; once it is true, the next tick redraws and then posts no follow-up.
     */
    private boolean stopTimer=false;

    private int totalSeconds;
    /**
     * Advanced by one on each 1500 ms tick and subtracted from totalSeconds in formatLeftTimeStr.
     */
    private int currentSeconds;
    private int stepLoopCount;
    private int currentStitchStep;
    /**
     * Tip rotation: index 0 is a fixed loading message, and index 1 holds the current stitch step
     * name, which setStitchStep swaps in.
     */
    private final String[] bottomTipTextList ={"",""};
    private final String[] stitchStepText={"","","",""};
    String stitchingText;

    private final TextView leftTimeTv;
    private final TextView stitchStepTv;

    /**
     * @param context 上下文
     */
    public StitchWaitDialog(final Context context, String stitchingText) {
        super(context, R.style.stitchWaitWindowDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.stitch_wait_dialog, null);
        leftTimeTv =  view.findViewById(R.id.stitch_wait_left_time);
        stitchStepTv = view.findViewById(R.id.stitch_wait_step);
        setContentView(view);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.getWindow().setGravity(Gravity.CENTER);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.setCancelable(false);
        stitchStepText[0]=context.getString(R.string.stitch_progress_build_uniform_pose);
        stitchStepText[1]=context.getString(R.string.stitch_progress_warp_image);
        stitchStepText[2]=context.getString(R.string.stitch_progress_seam_blender);
        stitchStepText[3]=context.getString(R.string.stitch_progress_cube);
        currentStitchStep=0;
        bottomTipTextList[0]=context.getString(R.string.stitch_switch_loading_text_2);
        bottomTipTextList[1]=stitchStepText[currentStitchStep];
        this.stitchingText=stitchingText;
    }

    /**
     * Splits the remaining count into minutes and seconds: 130 left gives 2 and 10 and shows the
     * minute estimate. Under a minute, 4 or fewer left, and any negative remainder once the count
     * passes totalSeconds, shows the soon-done text; otherwise the seconds estimate is shown.
     */
    private String formatLeftTimeStr(){
        int minutes=(totalSeconds-currentSeconds)/60;
        int seconds=(totalSeconds-currentSeconds)%60;
        if(minutes>0){
            return  String.format(getContext().getString(R.string.predict_minute_time),minutes);
        }else{
            if(seconds<5){
                return getContext().getString(R.string.soon_done);
            }else{
                return  String.format(getContext().getString(R.string.predict_second_time),seconds);
            }
        }
    }


    public void startTimingWithPredicateTotalSeconds(int predicateTotalSeconds){
        totalSeconds=predicateTotalSeconds;
        currentSeconds=0;
        updateWaitText();
        // The first redraw happens immediately, and the first tick follows 1500 ms later.
        leftTimeTv.postDelayed(this::updateTipAction,1500);
    }

    private void updateTipAction(){
        currentSeconds++;
        stepLoopCount++;
        updateWaitText();
        if(!stopTimer){
            leftTimeTv.postDelayed(this::updateTipAction,1500);
        }
    }

    private void updateWaitText(){
        // The stitching label is optional; a comma separates it from the time text only when it is
        // non-empty.
        String text = Strings.nullToEmpty(stitchingText);
        if(!Strings.isNullOrEmpty(text)){
            text+=",";
        }
        text+=formatLeftTimeStr();
        leftTimeTv.setText(text);

        // Switches the tip every three ticks: stepLoopCount 0 to 2 shows index 0, 3 to 5 shows
        // index 1, and 6 returns to 0, so each tip stays about 4.5 seconds.
        stitchStepTv.setText(bottomTipTextList[(stepLoopCount/3)%bottomTipTextList.length]);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A tick that is already queued still runs once, but it sees the flag and does not
        // reschedule.
        stopTimer=true;
    }

    /**
     * Out-of-range steps are ignored; a valid step appears when the rotation next reaches index 1.
     */
    public void setStitchStep(int stitchStep){
        if((stitchStep>=0 &&stitchStep<stitchStepText.length)){
            currentStitchStep=stitchStep;
            bottomTipTextList[1]=stitchStepText[currentStitchStep];
        }
    }
}
