/*
 * Drives the purchase dialog through Sylatia.showPurchaseDialog in each trial state and theme,
 * reading labels and tints from the dialog's views. initWithPrice waits until the backend's price
 * and its four game images are loaded, so the dialog shows backend data rather than the three
 * placeholder images. The last test draws ParticleView frames by hand until it stops invalidating,
 * then checks its dot list through reflection.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.ParticleView;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class PurchaseDialogTest extends SdkTestCase {

    /**
     * The view for id must be a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Uses the given trial length with daily reminders, then waits for the price info and exactly
     * four game images, since the three placeholder images would otherwise be shown.
     */
    private void initWithPrice(long trialDuration) {
        init(SDK_KEY, trialDuration, DAY);
        runMainLooperUntil(() -> SDKServiceBroker.getInstance().getShazingInfo() != null
                && SDKServiceBroker.getInstance().getGameImageList().size() == 4);
    }

    @Test
    public void dialogOffersTheTrialWithTheGameImagesAndCloses() {
        initWithPrice(WEEK);
        Dialog dialog = show(0);

        assertTrue(dialog.isShowing());
        assertEquals("Word Quest Premium", text(dialog, R.id.purchase_title_tv));
        // The button text derives from the one-week trial passed to initWithPrice.
        assertEquals("TRY 7 DAYS FOR FREE", text(dialog, R.id.act_btn));
        assertEquals(app.getString(R.string.trial_free_benefits), text(dialog, R.id.benefits_tv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.additional_benefits_tv).getVisibility());
        RecyclerView images = dialog.findViewById(R.id.game_image_rc);
        assertEquals(4, images.getAdapter().getItemCount());
        assertEquals(1, images.getItemDecorationCount());
        // Glide loads the first game image from the stand-in once the carousel is laid out
        assertTrue(firstCarouselImage(dialog) instanceof BitmapDrawable);

        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        // The dialog is shown again so Sylatia.dismiss can be checked as a way to close it from
        // outside.
        dialog = show(0);
        Sylatia.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void runningTrialShowsTimeLeftAndPrice() {
        initWithPrice(WEEK);
        // Activating the current trial period makes the dialog show the running-trial state.
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
        Dialog dialog = show(0);

        assertEquals("Subscribe", text(dialog, R.id.act_btn));
        // The full week has not yet been used, so the time left reads 7 days; the price comes from
        // the backend's price info.
        assertEquals(app.getString(R.string.trial_activated_x_left, "7 days", "4,99 €"), text(dialog, R.id.benefits_tv));
        assertEquals(View.GONE, dialog.findViewById(R.id.additional_benefits_tv).getVisibility());
    }

    @Test
    public void expiredTrialShowsThePrice() throws Exception {
        // The trial lasts 1 ms, and the 5 ms sleep below lets it expire before the dialog is
        // shown.
        initWithPrice(1);
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
        Thread.sleep(5);
        Dialog dialog = show(0);

        assertTrue(Sylatia.isInGameTrialExpired());
        assertEquals(app.getString(R.string.expired_trial_benefits, "4,99 €"), text(dialog, R.id.benefits_tv));
    }

    @Test
    public void themeIndexPicksTheColours() {
        init();
        // Pairs of theme index and expected primary colour; index 0 and the out-of-range 7 both
        // expect gold.
        int[][] themes = {{1, R.color.pink_primary}, {2, R.color.green_primary}, {3, R.color.blue_primary},
                {0, R.color.gold_primary}, {7, R.color.gold_primary}};
        for (int[] theme : themes) {
            ImageView close = show(theme[0]).findViewById(R.id.close_btn);
            assertEquals(app.getColor(theme[1]), ImageViewCompat.getImageTintList(close).getDefaultColor());
        }
        // This overload takes a string resource and a ThemeColor; for a title string of Subscribe,
        // the dialog shows Subscribe Premium, just as Word Quest became Word Quest Premium above.
        Sylatia.showPurchaseDialog(game, R.string.act_btn, PACKAGE_ID, SDK_KEY, Sylatia.ThemeColor.BLUE);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Subscribe Premium", text(dialog, R.id.purchase_title_tv));
        assertEquals(app.getColor(R.color.blue_primary),
                ImageViewCompat.getImageTintList((ImageView) dialog.findViewById(R.id.logo_iv)).getDefaultColor());
    }

    @Test
    public void wrongSdkKeyGivesAnInactiveProjectAndNoDialog() {
        // An unknown key still ends with pluginReady, since init waits for it, but the project is
        // marked inactive.
        init("NO-SUCH-KEY", WEEK, DAY);
        assertFalse(SDKServiceBroker.getInstance().isProjectActive());
        assertNull(show(0));
    }

    @Test
    public void actButtonStartsTheTrial() {
        init();
        Dialog dialog = show(2);
        // No trial period was set, so the click starts the trial.
        dialog.findViewById(R.id.act_btn).performClick();

        assertEquals("Your 7-day trial has started. Enjoy!", text(dialog, R.id.success_trial_benefits_tv));
        assertTrue(dialog.findViewById(R.id.success_confetti_lav) instanceof ParticleView);
        assertTrue(Sylatia.isInGameTrial());
        // The started trial is persisted under ENDING_TRIAL_TIME, which is how it survives a
        // restart.
        TrialPeriod stored = GenericPersistenceManager.getInstance().get(SDKServiceBroker.ENDING_TRIAL_TIME, TrialPeriod.class);
        assertTrue(stored.isTrialActivated());
        // The click's analytics event reaches the backend asynchronously, so the looper runs until
        // exactly one event has arrived.
        runMainLooperUntil(() -> backend.getAcceptedEvents().size() == 1);
        JsonObject attributes = backend.getAcceptedEvents().get(0).getAsJsonObject("Attributes");
        assertEquals("EVENT_CLICK_WHAT_IS_SHAZING", attributes.get("customevent").getAsString());
        assertTrue(attributes.get("is_in_trial").getAsBoolean());
    }

    @Test
    public void confettiReleasesEveryDotWhenEachLeavesBeforeTheNext() throws Exception {
        ParticleView confetti = new ParticleView(app);
        confetti.layout(0, 0, 60, 60);
        // The burst starts from the centre of the 60 by 60 view.
        confetti.playAnimation(new PointF(30, 30));
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        // The loop is capped at 10 seconds, so an animation that never ends fails the assertion
        // rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        do {
            // at 20 ms a frame each dot leaves the view before the next one is due
            Thread.sleep(20);
            // The flag is cleared before each draw so that only this frame's invalidation keeps
            // the loop going.
            shadowOf(confetti).clearWasInvalidated();
            confetti.draw(canvas);
        } while (shadowOf(confetti).wasInvalidated() && System.currentTimeMillis() < end);

        // The private dots list is read through reflection; an empty list means every dot was
        // released.
        assertTrue(((List<?>) field(ParticleView.class, "dots").get(confetti)).isEmpty());
    }
}
