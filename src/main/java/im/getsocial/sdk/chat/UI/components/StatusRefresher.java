/*
 * Runnable that ChatStatusRow posts to the UI thread on each timer tick: it drops expired
 * statuses, then updates the row's text and visibility.
 */
package im.getsocial.sdk.chat.UI.components;

class StatusRefresher implements Runnable
{
    final ChatStatusRow statusRow;
    StatusRefresher(ChatStatusRow statusRow)
    {
        this.statusRow = statusRow;
    }

    @Override
    public void run()
    {
        statusRow.iterateAndRemoveOutdatedStatuses();
        statusRow.updateView();
    }
}
