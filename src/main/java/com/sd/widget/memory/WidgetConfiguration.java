/*
 * A Serializable set of per-widget display options: one id, three flags that choose the memory
 * kind (RAM, internal or SD), an int option value and several boolean style flags.
 * SingleConfigurationActivity fills one instance with defaults and passes it to SharedPref under
 * the widget id. Every member is a plain field, or a getter or setter for one, with no checks or
 * coupling between fields, so keeping the kind flags consistent is the caller's job.
 */
package com.sd.widget.memory;

import java.io.Serializable;

public class WidgetConfiguration implements Serializable {

    private int widgetId;
    /**
     * Only the first three flags have explicit initializers, but every boolean field starts false
     * anyway. Nothing here enforces that just one of isRAM, isInternal and isSD is true.
     */
    private boolean isRAM = false, isInternal = false, isSD = false, isSmall, isRed, isGBRAM, isGBInternal, isGBSD,
            isGBTotalRAM, isGBTotalInternal, isGBTotalSD, isRedRAM, isRedInternal, isRedSD;
    /**
     * The configuration activity sets this to 1 for a new widget. The class accepts any int.
     */
    private int selectedOptions;

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public boolean isRAM() {
        return isRAM;
    }

    public void setIsRAM(boolean isRAM) {
        this.isRAM = isRAM;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public boolean isSD() {
        return isSD;
    }

    public void setIsSD(boolean isSD) {
        this.isSD = isSD;
    }

    public int getSelectedOptions() {
        return selectedOptions;
    }

    public void setSelectedOptions(int selectedOptions) {
        this.selectedOptions = selectedOptions;
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setIsSmall(boolean isSmall) {
        this.isSmall = isSmall;
    }

    public boolean isRed() {
        return isRed;
    }

    public void setIsRed(boolean isRed) {
        this.isRed = isRed;
    }

    public boolean isGBRAM() {
        return isGBRAM;
    }

    public void setIsGBRAM(boolean isGBRAM) {
        this.isGBRAM = isGBRAM;
    }

    public boolean isGBInternal() {
        return isGBInternal;
    }

    public void setIsGBInternal(boolean isGBInternal) {
        this.isGBInternal = isGBInternal;
    }

    public boolean isGBSD() {
        return isGBSD;
    }

    public void setIsGBSD(boolean isGBSD) {
        this.isGBSD = isGBSD;
    }

    public boolean isGBTotalRAM() {
        return isGBTotalRAM;
    }

    /**
     * The three GBTotal setters are named without the "Is" prefix used by the other setters, so
     * callers must use these exact names.
     */
    public void setGBTotalRAM(boolean GBTotalRAM) {
        isGBTotalRAM = GBTotalRAM;
    }

    public boolean isGBTotalInternal() {
        return isGBTotalInternal;
    }

    public void setGBTotalInternal(boolean GBTotalInternal) {
        isGBTotalInternal = GBTotalInternal;
    }

    public boolean isGBTotalSD() {
        return isGBTotalSD;
    }

    public void setGBTotalSD(boolean GBTotalSD) {
        isGBTotalSD = GBTotalSD;
    }

    public boolean isRedRAM() {
        return isRedRAM;
    }

    public void setIsRedRAM(boolean isRedRAM) {
        this.isRedRAM = isRedRAM;
    }

    public boolean isRedInternal() {
        return isRedInternal;
    }

    public void setIsRedInternal(boolean isRedInternal) {
        this.isRedInternal = isRedInternal;
    }

    public boolean isRedSD() {
        return isRedSD;
    }

    public void setIsRedSD(boolean isRedSD) {
        this.isRedSD = isRedSD;
    }

    /**
     * Lists every field except the three GBTotal flags.
     */
    @Override
    public String toString() {
        return "WidgetConfiguration{" + "widgetId=" + widgetId + ", isRAM=" + isRAM + ", isInternal=" + isInternal
                + ", isSD=" + isSD + ", selectedOptions=" + selectedOptions + ", isSmall=" + isSmall + ", isRed=" + isRed
                + ", isGBRAM=" + isGBRAM + ", isGBInternal=" + isGBInternal + ", isGBSD=" + isGBSD + ", isRedRAM="
                + isRedRAM + ", isRedInternal=" + isRedInternal + ", isRedSD=" + isRedSD + '}';
    }
}
