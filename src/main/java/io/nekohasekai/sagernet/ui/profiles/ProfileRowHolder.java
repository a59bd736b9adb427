/*
 * Binds one profile into a card view and routes every tap on the card to the host fragment or its
 * item menu. The host, group, pin state and compact flags all come from the adapter. bind sets the
 * name, pin glyph and type line, then calls bindContent for the diagnostic rows and bindState for
 * selection and action buttons. bindContent records that content is filled and the traffic
 * counters it used. bindPlaceholder blanks the card and marks it as a placeholder, so
 * getBoundProfile returns null and every listener returns early until the next bind.
 */
package io.nekohasekai.sagernet.ui.profiles;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.ktx.DialogsKt;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.ui.ConfigurationFragment;
import io.nekohasekai.sagernet.ui.test.ServiceCheckDialog;

import kotlin.text.StringsKt;

import moe.landaro.nb4a.Protocols;

/**
 * One profile card: full-row tap / long-press delegated to the {@link ConfigurationFragment}
 * host, the edit/share/"..." buttons, an accent indicator + selected-tinted surface on the
 * active profile, and the name, address, latency · exit-IP · services, traffic and error rows.
 */
public final class ProfileRowHolder extends RecyclerView.ViewHolder {

    /**
     * Supplies the host fragment, current group, pin lookup and compact flags at bind and click
     * time.
     */
    private final ProfileListAdapter adapter;
    private final MaterialCardView card;
    private final CheckBox selectCheck;
    private final TextView name;
    private final View editButton;
    private final View shareButton;

    /** "…" opens the per-row menu. */
    private final View moreButton;
    private final TextView address;

    private final View resultLine;
    private final TextView result;
    private final TextView exitIp;
    private final View testProgress;
    private final TextView services;
    private final TextView type;
    private final TextView traffic;
    private final TextView error;
    private final View selectedIndicator;
    private final View pinIcon;

    /**
     * Last profile passed to bind. bindPlaceholder does not clear it, so getProfile can still
     * return it while getBoundProfile returns null.
     */
    private ProxyEntity profile;

    /**
     * Set by bindPlaceholder and cleared by bind. While true, getBoundProfile yields null and all
     * click handlers do nothing.
     */
    private boolean placeholder;
    private boolean contentBound;
    /**
     * Long.MIN_VALUE marks that no content bind has been recorded. bindContent sets these fields
     * and onRecycled resets them.
     */
    private long boundTx = Long.MIN_VALUE;
    private long boundRx = Long.MIN_VALUE;

    public ProfileRowHolder(View itemView, ProfileListAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        card = (MaterialCardView) itemView;
        selectCheck = itemView.findViewById(R.id.select_check);
        name = itemView.findViewById(R.id.profile_name);
        editButton = itemView.findViewById(R.id.edit);
        shareButton = itemView.findViewById(R.id.share);
        moreButton = itemView.findViewById(R.id.more);
        address = itemView.findViewById(R.id.profile_address);
        resultLine = itemView.findViewById(R.id.result_line);
        result = itemView.findViewById(R.id.profile_result);
        exitIp = itemView.findViewById(R.id.profile_exit_ip);
        testProgress = itemView.findViewById(R.id.test_progress);
        services = itemView.findViewById(R.id.profile_services);
        type = itemView.findViewById(R.id.profile_type);
        traffic = itemView.findViewById(R.id.traffic_text);
        error = itemView.findViewById(R.id.profile_error);
        selectedIndicator = itemView.findViewById(R.id.selected_indicator);
        pinIcon = itemView.findViewById(R.id.pin_icon);
        // the share icon gets a grey tint
        ((ImageView) itemView.findViewById(R.id.shareIcon)).setColorFilter(0xFF888888);

        // Profile and host are looked up when the tap happens, not at construction, so a recycled
        // holder acts on whatever it is bound to now. A tap on a placeholder or with no host is
        // ignored.
        itemView.setOnClickListener(v -> {
            ProxyEntity p = getBoundProfile();
            if (p == null) return;
            ConfigurationFragment host = adapter.getHost();
            if (host != null) {
                host.onRowClick(p);
            }
        });
        itemView.setOnLongClickListener(v -> {
            ProxyEntity p = getBoundProfile();
            if (p == null) return false;
            ConfigurationFragment host = adapter.getHost();
            // Returns false, leaving the long press unconsumed, when there is no bound profile or
            // no host; otherwise the host decides.
            return host != null && host.onRowLongClick(this, p, v.isInTouchMode());
        });
        editButton.setOnClickListener(v -> {
            ProxyEntity p = getBoundProfile();
            if (p == null) return;
            ConfigurationFragment host = adapter.getHost();
            ProfileItemMenu menu = host != null ? host.getItemMenu() : null;
            // The edit action gets the adapter's current group along with the profile.
            if (menu != null) menu.edit(p, adapter.getGroup());
        });
        shareButton.setOnClickListener(v -> {
            ProxyEntity p = getBoundProfile();
            if (p == null) return;
            ConfigurationFragment host = adapter.getHost();
            ProfileItemMenu menu = host != null ? host.getItemMenu() : null;
            if (menu != null) menu.showShare(v, p);
        });
        moreButton.setOnClickListener(v -> {
            ProxyEntity p = getBoundProfile();
            if (p == null) return;
            ConfigurationFragment host = adapter.getHost();
            ProfileItemMenu menu = host != null ? host.getItemMenu() : null;
            if (menu != null) menu.showMenu(v, p, adapter);
        });

        // The test-error dialog opens only when the profile has a non-blank test error.
        View.OnClickListener testErrorClick = v -> {
            // The same listener serves result, exit IP and error. A null or blank test error
            // leaves the tap without effect, even on a clickable row.
            ProxyEntity p = getBoundProfile();
            String message = p != null ? p.getTestError() : null;
            if (message == null || StringsKt.isBlank(message)) return;
            DialogsKt.tryToShow(DialogsKt.alert(v.getContext(), message));
        };
        result.setOnClickListener(testErrorClick);
        exitIp.setOnClickListener(testErrorClick);
        services.setOnClickListener(v -> {
            // The services tap opens the service check dialog for the bound profile. bindContent
            // makes the row clickable only when the services text is non-empty.
            ProxyEntity p = getBoundProfile();
            if (p == null) return;
            ServiceCheckDialog.INSTANCE.show(v.getContext(), p.displayName(), p.getServiceChecks());
        });
        error.setOnClickListener(testErrorClick);

        // diagnostics are tap targets only, not focus stops
        result.setFocusable(false);
        exitIp.setFocusable(false);
        services.setFocusable(false);
    }

    /** Applies the active-profile indicator, card stroke/elevation and selection tint. */
    private void applyCardColors(boolean selectedProfile, boolean selectedRow) {
        Context context = card.getContext();
        View indicator = selectedIndicator;
        // The background starts as plain colorSurface, and tints are layered on top. Alpha 20 of
        // 255 is about 8% of selectedColorPrimary, and alpha 48 is about 19% of colorAccent. A row
        // that is both active and checked gets both layers, accent over primary.
        int activeColor = UtilsKt.getColorAttr(context, R.attr.colorSurface);
        indicator.setVisibility(selectedProfile ? View.VISIBLE : View.GONE);
        int strokeColor = UtilsKt.getColorAttr(context, R.attr.profileCardStrokeColor);
        // A zero stroke colour attribute keeps the previous stroke colour but sets the width to 0,
        // so no outline is drawn.
        if (strokeColor != 0) card.setStrokeColor(strokeColor);
        card.setStrokeWidth(strokeColor != 0
                ? context.getResources().getDimensionPixelSize(R.dimen.card_stroke_width) : 0);
        card.setCardElevation(context.getResources()
                .getDimension(R.dimen.profile_card_elevation_classic));
        // tint the surface for the active profile, then for a checked row
        if (selectedProfile) {
            int fill = ColorUtils.setAlphaComponent(
                    UtilsKt.getColorAttr(context, R.attr.selectedColorPrimary), 20);
            activeColor = ColorUtils.compositeColors(fill, activeColor);
        }
        if (selectedRow) {
            int accentFill = ColorUtils.setAlphaComponent(
                    UtilsKt.getColorAttr(context, R.attr.colorAccent), 48);
            activeColor = ColorUtils.compositeColors(accentFill, activeColor);
        }
        card.setCardBackgroundColor(activeColor);
    }

    public final ProxyEntity getProfile() {
        return profile;
    }

    public final ProxyEntity getBoundProfile() {
        // Null for placeholders and before the first bind. Click handlers and bindState rely on
        // this to skip work.
        return placeholder || profile == null ? null : getProfile();
    }

    /** True once this card's content rows are filled for its current profile. */
    public final boolean getContentBound() {
        return contentBound;
    }

    /** Traffic counters read at the last content bind. */
    public final long getBoundTx() {
        return boundTx;
    }

    public final long getBoundRx() {
        return boundRx;
    }

    public final boolean getPlaceholder() {
        return placeholder;
    }

    /**
     * profile and placeholder are set before anything else because bindContent reads getProfile
     * and bindState reads getBoundProfile. The profile must not be null here.
     */
    public final void bind(ProxyEntity profile) {
        this.profile = profile;
        this.placeholder = false;
        Context context = itemView.getContext();

        // name plus the pin glyph
        name.setText(profile.displayName());
        pinIcon.setVisibility(adapter.isPinned(profile.getId()) ? View.VISIBLE : View.GONE);

        // type line: protocol name, optionally followed by its security tag
        type.setText(TypeLabel.INSTANCE.of(profile));
        type.setTextColor(Protocols.INSTANCE.getProtocolColor(context, profile.getType()));

        // Content comes before state. bindState only touches selection, buttons and colours.
        bindContent();
        bindState();
    }

    /**
     * Fills the address, diagnostics and traffic rows from the profile and adapter state.
     */
    public final void bindContent() {
        Context context = itemView.getContext();
        ProxyEntity profile = getProfile();
        // RowContent turns the profile plus adapter state into display strings. An empty string
        // means that row is hidden.
        RowContent content = RowContent.Companion.of(context, profile, adapter);

        address.setText(content.getAddress());
        address.setVisibility(content.getAddress().length() == 0 ? View.GONE : View.VISIBLE);

        // A dimmed result is drawn at half opacity on latency, exit IP and services alike.
        // Address, traffic and error stay fully opaque.
        float dims = content.getDimmed() ? 0.5f : 1f;

        // latency and exit IP share the result line
        result.setText(content.getResult());
        result.setContentDescription(content.getResultDescription());
        result.setAlpha(dims);
        result.setVisibility(content.getResult().length() > 0 ? View.VISIBLE : View.GONE);

        exitIp.setText(content.getExitIp());
        exitIp.setContentDescription(content.getExitIpDescription());
        exitIp.setAlpha(dims);
        exitIp.setVisibility(content.getExitIp().length() > 0 ? View.VISIBLE : View.GONE);

        testProgress.setVisibility(content.getTesting() ? View.VISIBLE : View.GONE);

        // hide the result line only when there's nothing to show (no result, no exit IP, not testing)
        if (resultLine != null) {
            // The null check lets a layout leave out the result line. The line stays visible while
            // testing even when both texts are empty, so the progress view shows.
            resultLine.setVisibility(content.getTesting() || content.getResult().length() > 0
                    || content.getExitIp().length() > 0 ? View.VISIBLE : View.GONE);
        }

        // services summary; its tap opens the service check dialog
        boolean hasChecks = content.getServices().length() > 0;
        services.setText(content.getServices());
        services.setContentDescription(content.getServicesDescription());
        services.setAlpha(dims);
        services.setVisibility(hasChecks ? View.VISIBLE : View.GONE);

        traffic.setText(content.getTraffic());
        traffic.setContentDescription(content.getTrafficDescription());
        traffic.setVisibility(content.getTraffic().length() == 0 ? View.GONE : View.VISIBLE);

        // A null error clears the text, and genFriendlyMsg only sees non-null errors.
        error.setText(content.getError() != null
                ? Protocols.INSTANCE.genFriendlyMsg(content.getError()) : null);
        // One line of error text in compact mode, two otherwise.
        error.setMaxLines(adapter.isCompact() ? 1 : 2);
        // In brief mode the error row stays hidden even when an error exists.
        error.setVisibility(content.getError() != null && !content.getBrief()
                ? View.VISIBLE : View.GONE);

        // only rows with something to show take taps, so the row tap stays reachable
        boolean hasError = content.getError() != null;
        // Result, exit IP and error take taps only when there is an error, which the shared
        // listener needs before it can show a dialog.
        result.setClickable(hasError);
        exitIp.setClickable(hasError);
        services.setClickable(hasChecks);
        error.setClickable(hasError);

        // These are recorded only after every row is filled, so getContentBound and the traffic
        // getters describe what the card currently shows.
        contentBound = true;
        boundTx = getProfile().getTx();
        boundRx = getProfile().getRx();
    }

    public final void bindPlaceholder() {
        // Setting the flag first stops any click that arrives during the reset.
        placeholder = true;
        name.setText("");
        type.setText("");
        View[] hiddenRows = {address, resultLine, result, exitIp, testProgress, services,
                traffic, error, selectCheck, editButton, shareButton, moreButton, pinIcon};
        for (View row : hiddenRows) {
            if (row != null) row.setVisibility(View.GONE);
        }
        // Resets the card to the untinted state and hides the active indicator.
        applyCardColors(false, false);
        // Clears contentBound and the counters so the next real bind is seen as unfilled.
        onRecycled();
    }

    public final void bindState() {
        ConfigurationFragment host = adapter.getHost();
        // With no host or no bound profile, the selection and button state from the last bind is
        // left as is.
        if (host == null) return;
        ProxyEntity profile = getBoundProfile();
        if (profile == null) return;

        long profileId = profile.getId();
        boolean selectionActive = host.getSelection().getActive();
        boolean selectEnabled = host.getSelect();
        // Edit, share and more are shown only when neither select mode nor batch selection is
        // active. Edit and share also need both compact flags off.
        boolean actionsVisible = !selectEnabled && !selectionActive;

        // the check box only shows while batch selection is active
        selectCheck.setVisibility(selectionActive ? View.VISIBLE : View.GONE);
        // The check is forced off outside batch selection, so no stale check state carries into
        // the tint below.
        selectCheck.setChecked(selectionActive && host.getSelection().isChecked(profileId));
        editButton.setVisibility(actionsVisible && !adapter.isCompact()
                && !adapter.isCompactRow() ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(actionsVisible && !adapter.isCompact()
                && !adapter.isCompactRow() ? View.VISIBLE : View.GONE);
        // the action buttons go quiet while selecting
        moreButton.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
        // Reads the check box after it was just set, so the accent tint always matches the check
        // state.
        applyCardColors(host.isSelectedProfile(profileId), selectCheck.isChecked());
    }

    /**
     * Resets only the content-bound bookkeeping. Profile, placeholder flag and view state are left
     * unchanged.
     */
    public final void onRecycled() {
        contentBound = false;
        boundTx = Long.MIN_VALUE;
        boundRx = Long.MIN_VALUE;
    }

}
