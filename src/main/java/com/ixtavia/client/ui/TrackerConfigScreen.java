/*
 * Edits a copy of the tracker settings and only persists it when Save succeeds. The buttons flip
 * toggles, cycle the position preset and nudge the HUD offsets directly on that copy, then relabel
 * themselves. A sample HUD box is drawn each frame from the copy, so position changes show at
 * once. The two hex colour fields are parsed only on Save, which normalizes and stores the copy,
 * refreshes background services and returns to the parent screen. Cancel returns to the parent
 * without saving, so the copy's edits are dropped.
 */
package com.ixtavia.client.ui;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TrackerConfigScreen extends class_437 {
    /**
     * Pixels moved per click, applied with a sign; position values clamp at zero, so hudX 2 with
     * "X -" becomes max(0, -2) = 0.
     */
    private static final int POSITION_STEP = 4;

    private final class_437 parent;
    /**
     * Every control edits this object, and it reaches saveConfig only through saveAndClose.
     */
    private final TrackerConfig working;

    private class_4185 hudButton;
    private class_4185 debugButton;
    private class_4185 presetButton;
    private class_4185 xMinusButton;
    private class_4185 xPlusButton;
    private class_4185 yMinusButton;
    private class_4185 yPlusButton;

    private class_342 winColorField;
    private class_342 lossColorField;

    /**
     * An empty string means no error; a failed Save sets it and Reset Defaults clears it.
     */
    private String errorMessage = "";

    public TrackerConfigScreen(class_437 parent) {
        super(class_2561.method_43470("IxtaVia Appearance"));
        this.parent = parent;
        this.working = IxtaViaClient.getConfig().copy();
    }

    @Override
    protected void method_25426() {
        // Full-width controls span centerX-100 to centerX+100, forming one centered column 200
        // pixels wide.
        int centerX = this.field_22789 / 2;
        // Rows are 20 high and y advances by 22, leaving a 2-pixel gap.
        int y = 22;

        // Buttons start with empty labels; refreshDynamicLabels fills them at the end of this
        // method, once every button field is assigned.
        this.hudButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> {
                this.working.hudEnabled = !this.working.hudEnabled;
                this.refreshDynamicLabels();
            })
                .method_46434(centerX - 100, y, 200, 20)
                .method_46431()
        );
        y += 22;

        this.debugButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> {
                this.working.detectionDebugEnabled = !this.working.detectionDebugEnabled;
                this.refreshDynamicLabels();
            })
                .method_46434(centerX - 100, y, 200, 20)
                .method_46431()
        );
        y += 22;

        this.presetButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> {
                this.working.hudPreset = this.working.hudPreset.next();
                this.refreshDynamicLabels();
            })
                .method_46434(centerX - 100, y, 200, 20)
                .method_46431()
        );
        y += 22;

        // The four 48-wide buttons sit at offsets -100, -50, +2 and +52, filling the same
        // 200-pixel span as the rows above.
        this.xMinusButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> this.adjustX(-POSITION_STEP))
                .method_46434(centerX - 100, y, 48, 20)
                .method_46431()
        );
        this.xPlusButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> this.adjustX(POSITION_STEP))
                .method_46434(centerX - 50, y, 48, 20)
                .method_46431()
        );
        this.yMinusButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> this.adjustY(-POSITION_STEP))
                .method_46434(centerX + 2, y, 48, 20)
                .method_46431()
        );
        this.yPlusButton = this.method_37063(
            class_4185.method_46430(class_2561.method_43473(), button -> this.adjustY(POSITION_STEP))
                .method_46434(centerX + 52, y, 48, 20)
                .method_46431()
        );

        // The larger step leaves extra space between the position row and the colour fields.
        y += 24;

        // The field's text is set by syncFields and read only in saveAndClose, so typing does not
        // change the preview.
        this.winColorField = new class_342(
            this.field_22793,
            centerX - 100,
            y,
            200,
            18,
            class_2561.method_43470("Win color")
        );
        this.method_37063(this.winColorField);
        y += 20;

        this.lossColorField = new class_342(
            this.field_22793,
            centerX - 100,
            y,
            200,
            18,
            class_2561.method_43470("Loss color")
        );
        this.method_37063(this.lossColorField);
        y += 20;

        y += 2;

        // The fields are re-synced after the reset; otherwise Save would parse the old hex text
        // and overwrite the default colours.
        this.method_37063(
            class_4185.method_46430(class_2561.method_43470("Reset Defaults"), button -> {
                this.working.resetToDefaults();
                this.syncFields();
                this.refreshDynamicLabels();
                this.errorMessage = "";
            })
                .method_46434(centerX - 100, y, 200, 20)
                .method_46431()
        );

        y += 24;

        // Save and Cancel are each 97 wide, with a 6-pixel gap between them across the centre
        // line.
        this.method_37063(
            class_4185.method_46430(class_2561.method_43470("Save"), button -> this.saveAndClose())
                .method_46434(centerX - 100, y, 97, 20)
                .method_46431()
        );
        this.method_37063(
            class_4185.method_46430(class_2561.method_43470("Cancel"), button -> {
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(this.parent);
                }
            })
                .method_46434(centerX + 3, y, 97, 20)
                .method_46431()
        );

        // Both calls dereference the widgets created above, so they must come last; any typed but
        // unsaved hex text is replaced by the working colours here.
        this.syncFields();
        this.refreshDynamicLabels();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The base draw runs first, so the preview and text are painted on top of it.
        super.method_25394(context, mouseX, mouseY, delta);
        this.renderPreview(context);

        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFFFFF);
        // The hint sits 52 pixels above the bottom; the error line below it sits 10 pixels lower.
        context.method_27534(
            this.field_22793,
            class_2561.method_43470("Configure visuals only. Backend settings are hidden. Leaderboard auto-refresh is 60s."),
            this.field_22789 / 2,
            this.field_22790 - 52,
            0xFFAAAAAA
        );

        if (!this.errorMessage.isEmpty()) {
            context.method_27534(
                this.field_22793,
                class_2561.method_43470(this.errorMessage),
                this.field_22789 / 2,
                this.field_22790 - 42,
                0xFFFF5555
            );
        }
    }

    /**
     * The box matches the real HUD layout: 3 pixels of padding, the three texts separated by 8,
     * then 3 more. With widths 30, 24 and 22 the box is 3+30+8+24+8+22+3 = 98 wide.
     */
    private void renderPreview(class_332 context) {
        String modeText = "Sword";
        String winText = "W: -";
        String lossText = "L: -";

        int modeWidth = this.field_22793.method_1727(modeText);
        int winWidth = this.field_22793.method_1727(winText);
        int lossWidth = this.field_22793.method_1727(lossText);

        int boxWidth = 3 + modeWidth + 8 + winWidth + 8 + lossWidth + 3;
        // The 4 extra pixels plus the text drawn at y+2 give 2 pixels of space above and below.
        int boxHeight = this.field_22793.field_2000 + 4;
        // The working copy and the current drawing size are passed in, so the preview follows
        // unsaved preset and offset changes.
        HudLayout.Placement placement = HudLayout.resolve(
            this.working,
            context.method_51421(),
            context.method_51443(),
            boxWidth,
            boxHeight
        );

        // A translucent dark background behind the sample text, with alpha 0x66.
        context.method_25294(placement.x(), placement.y(), placement.x() + boxWidth, placement.y() + boxHeight, 0x66000000);

        int x = placement.x() + 3;
        context.method_51433(this.field_22793, modeText, x, placement.y() + 2, 0xFF80C0FF, true);
        x += modeWidth + 8;
        // These colours come from working, not from the text fields, so they change only after a
        // Save or a reset.
        context.method_51433(this.field_22793, winText, x, placement.y() + 2, this.working.winColor, true);
        x += winWidth + 8;
        context.method_51433(this.field_22793, lossText, x, placement.y() + 2, this.working.lossColor, true);
    }

    private void refreshDynamicLabels() {
        this.hudButton.method_25355(toggleText("HUD", this.working.hudEnabled));
        this.debugButton.method_25355(toggleText("Detection Debug", this.working.detectionDebugEnabled));
        this.presetButton.method_25355(class_2561.method_43470("Position: " + this.working.hudPreset.label()));

        // The labels show which values adjustX and adjustY change: absolute hudX/hudY for CUSTOM,
        // otherwise the inset from the preset anchor.
        if (this.working.hudPreset == TrackerConfig.HudPreset.CUSTOM) {
            this.xMinusButton.method_25355(class_2561.method_43470("X -"));
            this.xPlusButton.method_25355(class_2561.method_43470("X +"));
            this.yMinusButton.method_25355(class_2561.method_43470("Y -"));
            this.yPlusButton.method_25355(class_2561.method_43470("Y +"));
        } else {
            this.xMinusButton.method_25355(class_2561.method_43470("IX-"));
            this.xPlusButton.method_25355(class_2561.method_43470("IX+"));
            this.yMinusButton.method_25355(class_2561.method_43470("IY-"));
            this.yPlusButton.method_25355(class_2561.method_43470("IY+"));
        }
    }

    /**
     * The value clamps at zero with no upper limit here; labels don't show numbers, so no relabel
     * is needed.
     */
    private void adjustX(int delta) {
        if (this.working.hudPreset == TrackerConfig.HudPreset.CUSTOM) {
            this.working.hudX = Math.max(0, this.working.hudX + delta);
        } else {
            this.working.hudInsetX = Math.max(0, this.working.hudInsetX + delta);
        }
    }

    private void adjustY(int delta) {
        if (this.working.hudPreset == TrackerConfig.HudPreset.CUSTOM) {
            this.working.hudY = Math.max(0, this.working.hudY + delta);
        } else {
            this.working.hudInsetY = Math.max(0, this.working.hudInsetY + delta);
        }
    }

    private void syncFields() {
        // The text fields are refilled from the working colours in hex form.
        this.winColorField.method_1852(TrackerConfig.colorToHex(this.working.winColor));
        this.lossColorField.method_1852(TrackerConfig.colorToHex(this.working.lossColor));
    }

    private void saveAndClose() {
        // Each field is parsed in turn; a null result sets the message and returns, leaving the
        // screen open and working unchanged.
        Integer parsedWin = TrackerConfig.parseHexColor(this.winColorField.method_1882());
        if (parsedWin == null) {
            this.errorMessage = "Invalid win color";
            return;
        }

        Integer parsedLoss = TrackerConfig.parseHexColor(this.lossColorField.method_1882());
        if (parsedLoss == null) {
            this.errorMessage = "Invalid loss color";
            return;
        }

        // The colours are assigned only after both parse, so a failed Save never leaves working
        // half-updated.
        this.working.winColor = parsedWin;
        this.working.lossColor = parsedLoss;
        // The copy is normalized before saving, so the stored values are the normalized ones.
        this.working.normalize();

        IxtaViaClient.saveConfig(this.working);
        // Background services are refreshed after the save, so they see the new settings.
        IxtaViaClient.refreshBackgroundServices();

        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * For example, ("HUD", true) gives "HUD: ON".
     */
    private static class_2561 toggleText(String label, boolean value) {
        return class_2561.method_43470(label + ": " + (value ? "ON" : "OFF"));
    }
}
