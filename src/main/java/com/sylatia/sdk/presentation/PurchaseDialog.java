/*
 * Shows a full-screen dialog that offers the player of a game either a trial or a way to the
 * master app. onCreate applies the theme chosen by themeColor, and initLayout then inflates the
 * offer layout. Taking the trial in onClick swaps the content for the success layout through the
 * same initLayout, which sets up the top bar again each time. trialPeriod, read from
 * SDKServiceBroker when the dialog is built, sets the button text and decides whether the button
 * starts a trial or opens the master app. openMasterApp either launches the installed master app
 * with the game's package id and key, or opens its store page and starts a monitoring service, and
 * then dismisses the dialog.
 */
package com.sylatia.sdk.presentation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.Glide;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.ParticleView;
import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import java.util.Locale;

public class PurchaseDialog extends Dialog implements View.OnClickListener {

    /**
     * Read once, when the dialog is constructed; this final field keeps that same object for as
     * long as the dialog lives.
     */
    private final TrialPeriod trialPeriod = SDKServiceBroker.getInstance().getTrialPeriod();

    /**
     * Set by setTheme during onCreate and read by initSuccessLayout for the confetti colour, so it
     * holds 0 until onCreate has run.
     */
    private @ColorRes
    int themeColorResource;

    private String appName;
    private String packageId;
    private String sdkKey;
    private Sylatia.ThemeColor themeColor;

    public PurchaseDialog(Context context, String appName, String packageId, String sdkKey,
                          Sylatia.ThemeColor themeColor) {
        super(context, R.style.PurchaseDialog);
        this.appName = appName;
        this.packageId = packageId;
        this.sdkKey = sdkKey;
        this.themeColor = themeColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme goes onto the context before super.onCreate and before any layout is inflated,
        // so the views inflated later pick up its attributes.
        setTheme();
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // A no-title window must be requested before setContentView, which initLayout calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initLayout(R.layout.layout_purchase_dialog);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.act_btn) {
            // A trial starts only when none is active yet and the broker allows trials from inside
            // the game; in every other case the same button sends the player to the master app.
            if (!trialPeriod.isTrialActivated() && SDKServiceBroker.getInstance().inGameTrialAllowed()) {
                // activate the trial and render the success layout
                SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
                SDKServiceBroker.getInstance().registerEvent(CommonServiceBroker.EVENT_TRIAL_FROM_GAME);
                // The dialog stays open and its content is replaced by the success layout.
                initLayout(R.layout.layout_trial_success);
            } else {
                openMasterApp();
            }
        } else if (view.getId() == R.id.success_master_app_tv) {
            openMasterApp();
        } else if (view.getId() == R.id.success_return_game_btn || view.getId() == R.id.close_btn) {
            dismiss();
        } else if (view.getId() == R.id.about_sylatia_tv) {
            // This only records an event, and the dialog stays open.
            SDKServiceBroker.getInstance().registerEvent(CommonServiceBroker.EVENT_CLICK_WHAT_IS_SHAZING);
        }
    }

    private void initLayout(@LayoutRes int layout) {
        // setContentView throws away the previous views, so listeners and texts are wired again
        // below. Both layouts must contain the title, close and logo views, because initTopBar
        // uses them without null checks.
        setContentView(layout);

        initTopBar();

        if (layout == R.layout.layout_purchase_dialog) {
            initTrialPurchaseLayout();
        } else if (layout == R.layout.layout_trial_success) {
            initSuccessLayout();
        }
    }

    private void setTheme() {
        int theme;
        // A null themeColor makes this switch throw; any value other than PINK, GREEN or BLUE gets
        // the gold theme.
        switch (themeColor) {
            case PINK:
                theme = R.style.AppTheme_Pink;
                themeColorResource = R.color.pink_primary;
                break;
            case GREEN:
                theme = R.style.AppTheme_Green;
                themeColorResource = R.color.green_primary;
                break;
            case BLUE:
                theme = R.style.AppTheme_Blue;
                themeColorResource = R.color.blue_primary;
                break;
            default:
                theme = R.style.AppTheme_Gold;
                themeColorResource = R.color.gold_primary;
                break;
        }

        getContext().setTheme(theme);
    }

    private void initTopBar() {
        TextView titleTV = findViewById(R.id.purchase_title_tv);
        ImageView closeBtn = findViewById(R.id.close_btn);
        ImageView logoIV = findViewById(R.id.logo_iv);

        titleTV.setText(getContext().getString(R.string.top_bar_header,
                appName));
        titleTV.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        @ColorRes
        int primary = getPrimaryColorResource();

        // The close button and the logo are both tinted with the primary theme colour.
        ImageViewCompat.setImageTintList(closeBtn,
                ColorStateList.valueOf(getContext().getResources().getColor(primary)));
        ImageViewCompat.setImageTintList(logoIV,
                ColorStateList.valueOf(getContext().getResources().getColor(primary)));
        closeBtn.setOnClickListener(this);
    }

    private void initTrialPurchaseLayout() {
        RecyclerView imageRV = findViewById(R.id.game_image_rc);
        GameImageAdapter adapter = new GameImageAdapter(
                Glide.with(getContext().getApplicationContext()),
                SDKServiceBroker.getInstance().getGameImageList());
        imageRV.setAdapter(adapter);
        imageRV.setHasFixedSize(true);
        SnapHelper snapHelper = new PagerSnapHelper();
        // Scrolling snaps to one image at a time; the dot decoration shows its active dot only
        // while the first visible image rests at left 0.
        snapHelper.attachToRecyclerView(imageRV);
        // The primary colour is used for the active dot and the secondary colour for the inactive
        // dots.
        imageRV.addItemDecoration(new DotIndicatorDecoration(getContext(),
                getPrimaryColorResource(),
                getSecondaryColorResource()));

        TextView aboutSylatiaTV = findViewById(R.id.about_sylatia_tv);
        // LinkMovementMethod makes links inside the text respond to taps, and the click listener
        // also records an event through onClick.
        aboutSylatiaTV.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTV.setOnClickListener(this);

        final Button actButton = findViewById(R.id.act_btn);
        actButton.setOnClickListener(this);

        final TextView benefitTV = findViewById(R.id.benefits_tv);
        final TextView additionalBenefitsTV = findViewById(R.id.additional_benefits_tv);

        Resources resources = getContext().getApplicationContext().getResources();
        // Three states are handled here: with no trial yet the button offers one; with an expired
        // trial the text offers the price; with a running trial the text shows the time left and
        // the price.
        if (!trialPeriod.isTrialActivated()) {
            // Upper-casing with Locale.US keeps the label the same whatever the device language,
            // for example with Turkish dotted and dotless i.
            actButton.setText(getContext()
                    .getString(R.string.try_x_for_free,
                            trialPeriod.getTimeLeftFormatted(getContext(), true))
                    .toUpperCase(Locale.US));
            // getDimension already returns pixels, so the sizes are applied in px; passing them as
            // sp would scale them a second time.
            actButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.action_button_text));
            benefitTV.setText(getContext().getString(R.string.trial_free_benefits));
            benefitTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.huge_text_size));
            additionalBenefitsTV.setVisibility(View.VISIBLE);
        } else {
            actButton.setText(getContext().getString(R.string.act_btn));
            actButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.action_button_bigger_text));
            // The price is only needed in the two branches where a trial has already been
            // activated.
            String price = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
            additionalBenefitsTV.setVisibility(View.GONE);

            if (trialPeriod.hasExpired()) {
                benefitTV.setText(getContext()
                        .getString(R.string.expired_trial_benefits, price));
                benefitTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.huge_text_size));
            } else {
                String remainingTimeFormatted = trialPeriod
                        .getTimeLeftFormatted(getContext(), false);
                benefitTV.setText(getContext()
                        .getString(R.string.trial_activated_x_left, remainingTimeFormatted, price));
                benefitTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.bigger_text_size));
            }
        }
    }

    private void initSuccessLayout() {
        Button returnToGameBtn = findViewById(R.id.success_return_game_btn);
        TextView trialBenefitsTV = findViewById(R.id.success_trial_benefits_tv);
        TextView masterAppTV = findViewById(R.id.success_master_app_tv);
        final ParticleView confettiLav = findViewById(R.id.success_confetti_lav);
        // Uses themeColorResource, which setTheme filled in before this layout could be shown.
        confettiLav.setColor(getContext().getResources().getColor(themeColorResource));

        returnToGameBtn.setOnClickListener(this);
        trialBenefitsTV.setText(getContext().getResources()
                .getString(R.string.success_trial_benefits, SDKServiceBroker.getInstance().getTrialDays()));
        masterAppTV.setOnClickListener(this);

        // confetti animation positioned in the center of the return to game button
        returnToGameBtn.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int[] location = new int[2];
                        returnToGameBtn.getLocationInWindow(location);
                        // Centre of the button in window coordinates; a button at (100, 1500)
                        // sized 400 × 120 gives an origin of (300, 1560).
                        confettiLav.playAnimation(new PointF(
                                location[0] + returnToGameBtn.getWidth() / 2f,
                                location[1] + returnToGameBtn.getHeight() / 2f));

                        // Removing the listener after the first pass stops the animation from
                        // restarting on later layout passes.
                        returnToGameBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void openMasterApp() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent launchIntent = getContext()
                .getPackageManager().getLaunchIntentForPackage("com.multiscription.app");

        if (launchIntent != null) {
            // put a boolean extra to indicate that Master App was opened from within the game
            launchIntent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            launchIntent.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            launchIntent.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            getContext().startActivity(launchIntent);
        } else {
            // Falls back to the app's store page through ACTION_VIEW; startActivity throws
            // ActivityNotFoundException if nothing can handle that URL.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.multiscription.app")));

            // start a service that monitors for the Master App
            Intent masterAppMonitoringServiceIntent = new Intent(getContext(),
                    MasterAppMonitorService.class);
            masterAppMonitoringServiceIntent.putExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID, packageId);
            masterAppMonitoringServiceIntent.putExtra(MasterAppMonitorService.SOURCE_SDK_KEY, sdkKey);
            // The monitoring service gets the same package id and key that would have gone to the
            // master app directly.
            getContext().startService(masterAppMonitoringServiceIntent);
        }

        // Runs on both paths, so the dialog always closes once the player is sent away.
        dismiss();
    }

    private @ColorRes
    int getPrimaryColorResource() {
        int primaryColor;
        // Same mapping as setTheme: GOLD and any other value fall back to gold.
        switch (themeColor) {
            case PINK:
                primaryColor = R.color.pink_primary;
                break;
            case GREEN:
                primaryColor = R.color.green_primary;
                break;
            case BLUE:
                primaryColor = R.color.blue_primary;
                break;
            case GOLD:
                primaryColor = R.color.gold_primary;
                break;
            default:
                primaryColor = R.color.gold_primary;
                break;
        }
        return primaryColor;
    }

    private @ColorRes
    int getSecondaryColorResource() {
        int secondaryColor;
        // Secondary shades, used by DotIndicatorDecoration for the inactive dots.
        switch (themeColor) {
            case PINK:
                secondaryColor = R.color.pink_secondary;
                break;
            case GREEN:
                secondaryColor = R.color.green_secondary;
                break;
            case BLUE:
                secondaryColor = R.color.blue_secondary;
                break;
            case GOLD:
                secondaryColor = R.color.gold_secondary;
                break;
            default:
                secondaryColor = R.color.gold_secondary;
                break;
        }
        return secondaryColor;
    }

}
