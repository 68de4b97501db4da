package com.evrarel.hidephotos.drive;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.database.service.MediaService;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

import java.util.List;

/**
 * 云同步消息
 */
public class GoogleDriveEventService extends DriveEventService
{

    private MediaService mediaService = new MediaService();

    @Override
    public void onCompletion(CompletionEvent event)
    {
        // We're done with the event; clean up and dismiss.
        Logger.info("Action completed with status: " + event.getStatus() +
                " - " + event.getAccountName());

        List<String> tags = event.getTrackingTags();
        // Only the first tracking tag is read. Upload sets it to the title, which is the two row
        // keys joined by the separator.
        if(event.getStatus() == CompletionEvent.STATUS_SUCCESS && tags.size() > 0) {
            String tag = tags.get(0);
            Logger.debug("drive 回调 成功:"+tag);
            if(tag.contains("#tyujnb#")) {
                String[] fields = tag.split("#tyujnb#");
                mediaService.updateDataResourceId(fields[0], fields[1], event.getDriveId().getResourceId());
            }
        } else {
            if (tags.size() > 0) {
                String tag = tags.get(0);
                Logger.debug("drive 回调 失败:"+tag);
                if (tag.contains("#tyujnb#")) {
                    String[] fields = tag.split("#tyujnb#");
                    // On failure the row goes back to "_not_sync", so the next sync pass uploads
                    // it again.
                    mediaService.updateDataResourceId(fields[0], fields[1], "_not_sync");
                }
            }
        }
        event.dismiss();
    }
}
