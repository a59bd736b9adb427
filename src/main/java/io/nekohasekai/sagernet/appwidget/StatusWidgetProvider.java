/*
 * Widget updates and removals for this status provider all go through Widgets.push, which gets the
 * broadcast's goAsync handle so it can finish the work after the callback returns. When the last
 * widget is gone, Widgets.forgetIds is called instead.
 */
package io.nekohasekai.sagernet.appwidget;

public final class StatusWidgetProvider extends android.appwidget.AppWidgetProvider {
    
    public StatusWidgetProvider() {
        super();
    }
    
    @java.lang.Override()
    public void onDeleted(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.Nullable()
    int[] appWidgetIds) {
        // goAsync must be called inside the callback, and the PendingResult it returns must be
        // finished before the broadcast is complete.
        Widgets.INSTANCE.push(context, goAsync());
    }
    
    @java.lang.Override()
    public void onDisabled(@org.jetbrains.annotations.NotNull()
    android.content.Context context) {
        // The framework calls this once the last widget of this provider has been removed, so no
        // push is made here.
        Widgets.INSTANCE.forgetIds();
    }
    
    @java.lang.Override()
    public void onUpdate(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.Nullable()
    android.appwidget.AppWidgetManager appWidgetManager, @org.jetbrains.annotations.Nullable()
    int[] appWidgetIds) {
        Widgets.INSTANCE.push(context, goAsync());
    }
}
