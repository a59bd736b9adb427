/*
 * Keeps toggle widgets current by sending both option changes, such as a resize, and periodic
 * updates to Widgets.push with a goAsync handle. The widget ids and options that are passed in are
 * not used, so each call leads to the same push.
 */
package io.nekohasekai.sagernet.appwidget;

public final class ToggleWidgetProvider extends android.appwidget.AppWidgetProvider {
    
    public ToggleWidgetProvider() {
        super();
    }
    
    @java.lang.Override()
    public void onAppWidgetOptionsChanged(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    android.appwidget.AppWidgetManager appWidgetManager, int appWidgetId, @org.jetbrains.annotations.NotNull()
    android.os.Bundle newOptions) {
        // Reacting to option changes means a resized widget is pushed again straight away.
        Widgets.INSTANCE.push(context, goAsync());
    }
    
    @java.lang.Override()
    public void onUpdate(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.Nullable()
    android.appwidget.AppWidgetManager appWidgetManager, @org.jetbrains.annotations.Nullable()
    int[] appWidgetIds) {
        Widgets.INSTANCE.push(context, goAsync());
    }
}
