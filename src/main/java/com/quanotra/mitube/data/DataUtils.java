/*
 * Keeps a reply's flags, and a want's or share's own reporting flag, in step across two stores:
 * the reply list from Public.getReplies and the reply copies held inside each want or share from
 * the wants and shares managers. Each reply method first updates the reply list, then finds the
 * matching reply inside the parent, changes the same field there, and saves the parent through the
 * data manager. Every successful run ends with a refresh broadcast so the matching adapter
 * redraws. Nothing is rolled back: if a later step throws, earlier writes stay and the method
 * reports false.
 */
package com.quanotra.mitube.data;

import android.content.Context;
import android.util.Log;

import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.objects.Want;

import java.util.Iterator;

public class DataUtils {

    /**
     * Sets the reporting flag on one reply of a want. Returns true whenever no exception is
     * thrown, even if the reply was found in neither store; a miss in the reply list is only
     * logged as a warning.
     */
    public static boolean updateWantReplyReportStatus(Context context,
                                                      String wantID,
                                                      String replyID,
                                                      boolean isReporting) {
        Want want;

        try {
            /* Update reporting status in reply list */
            final Reply reply = Public.getReplies(context).getAReply(replyID);
            if (reply != null) {
                reply._statusToMe._reporting = isReporting;
                // Writes the changed reply back into the reply list under this want and reply id.
                Public.getReplies(context).updateAWantReply(wantID, replyID, reply);
            } else
                Log.w("updateReplyReportStatus", "Can't find reply in reply list!");

            /* Update reporting status in want data */
            want = Public.getWantsMgr(context).data(wantID);
            // A want with an empty id is treated as not found and left unsaved.
            if (want != null && !want._id.equals("")) {
                for (int i = 0; i < want._replyArrayList.size(); i++) {
                    Reply r = want._replyArrayList.get(i);
                    // Only the first reply with a matching id is changed, and the want is saved
                    // once, right after that change.
                    if (r._id != null && !r._id.isEmpty() && r._id.equals(replyID)) {
                        r._statusToMe._reporting = isReporting;
                        want._replyArrayList.set(i, r);
                        Public.getDataMgr(context).saveWant(want);
                        break;
                    }
                }
            }

            Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("updateReplyReportStatus", "Exception: Failed to update want reporting status");
        }

        // Reached only when the try block threw, since the success path returns inside it.
        Log.e("updateReplyReportStatus", "failed to update want reporting status");
        return false;
    }

    /**
     * Same steps as the want version against the shares manager; here a null reply entry inside
     * the share is skipped rather than reaching the catch.
     */
    public static boolean updateShareReplyReportStatus(Context context,
                                                       String shareID,
                                                       String replyID,
                                                       boolean isReporting) {

        Share share;

        try {
            /* Update reporting status in reply list */
            final Reply reply = Public.getReplies(context).getAReply(replyID);
            if (reply != null) {
                reply._statusToMe._reporting = isReporting;
                Public.getReplies(context).updateAShareReply(shareID, replyID, reply);
            } else
                Log.w("updateReplyReportStatus", "Can't find reply in reply list!");

            /* Update reporting status in share data */
            share = Public.getSharesMgr(context).data(shareID);
            if (share != null && share._id != null && !share._id.isEmpty()) {
                for (int i = 0; i < share._replyArrayList.size(); i++) {
                    Reply r = share._replyArrayList.get(i);
                    if (r != null && r._id != null && !r._id.isEmpty() && r._id.equals(replyID)) {
                        r._statusToMe._reporting = isReporting;
                        share._replyArrayList.set(i, r);
                        Public.getDataMgr(context).saveShare(share);
                        break;
                    }
                }
            }

            Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("updateReplyReportStatus", "Exception: Failed to update share reporting status");
        }

        Log.e("updateReplyReportStatus", "failed to update share reporting status");
        return false;
    }

    /**
     * Sets the helpful mark on one reply of a want, in the reply list and in the want's own copy.
     * A reply missing from the reply list is passed over silently; the result is false only when
     * an exception is thrown.
     */
    public static boolean updateWantReplyHelpfulStatus(Context context,
                                                       String wantID,
                                                       String replyID,
                                                       boolean helpfulMark) {
        boolean bResult = true;

        try {
            /* Update helpful status in reply list */
            final Reply reply = Public.getReplies(context).getAReply(replyID);
            if (reply != null) {
                reply._helpful = helpfulMark;
                Public.getReplies(context).updateAWantReply(wantID, replyID, reply);
            }

            /* Update helpful status in want data */
            final Want want = Public.getWantsMgr(context).data(wantID);
            if (want != null && !want._id.equals("")) {
                for (int i = 0; i < want._replyArrayList.size(); i++) {
                    Reply r = want._replyArrayList.get(i);
                    if (r._id != null && !r._id.isEmpty() && r._id.equals(replyID)) {
                        r._helpful = helpfulMark;
                        want._replyArrayList.set(i, r);
                        Public.getDataMgr(context).saveWant(want);
                        break;
                    }
                }
            }

            Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("updateWantReply", "Failed to update want reply helpful status");
            bResult = false;
        }

        return bResult;
    }

    /**
     * Share counterpart of updateWantReplyHelpfulStatus, using the shares manager and the share
     * refresh broadcast.
     */
    public static boolean updateShareReplyHelpfulStatus(Context context,
                                                        String shareID,
                                                        String replyID,
                                                        boolean helpfulMark) {
        boolean bResult = true;

        try {
            /* Update helpful status in reply list */
            final Reply reply = Public.getReplies(context).getAReply(replyID);
            if (reply != null) {
                reply._helpful = helpfulMark;
                Public.getReplies(context).updateAShareReply(shareID, replyID, reply);
            }

            /* Update helpful status in share data */
            final Share share = Public.getSharesMgr(context).data(shareID);
            if (share != null && share._id != null && !share._id.isEmpty()) {
                for (int i = 0; i < share._replyArrayList.size(); i++) {
                    Reply r = share._replyArrayList.get(i);
                    if (r._id != null && !r._id.isEmpty() && r._id.equals(replyID)) {
                        r._helpful = helpfulMark;
                        share._replyArrayList.set(i, r);
                        Public.getDataMgr(context).saveShare(share);
                        break;
                    }
                }
            }

            Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("updateShareReply", "Failed to update share reply helpful status");
            bResult = false;
        }

        return bResult;
    }

    /**
     * Sets the reporting flag on the want itself, not on a reply. Returns true only when the want
     * is found with a non-empty id and saved; a missing want, or any exception, gives false and
     * sends no broadcast.
     */
    public static boolean updateWantReportStatus(Context context,
                                                 String wantID,
                                                 boolean reportMark) {
        try {
            final Want want = Public.getWantsMgr(context).data(wantID);
            if (want != null && !want._id.equals("")) {
                want._statusToMe._reporting = reportMark;
                Public.getDataMgr(context).saveWant(want);
                Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("updateReplyReportStatus", "Failed to update reporting status");
        }

        return false;
    }

    /**
     * Share counterpart of updateWantReportStatus; the share must have a non-empty id to be saved
     * and broadcast.
     */
    public static boolean updateShareReportStatus(Context context,
                                                  String shareID,
                                                  boolean reportMark) {
        try {
            final Share share = Public.getSharesMgr(context).data(shareID);
            if (share != null && !share._id.equals("")) {
                share._statusToMe._reporting = reportMark;
                Public.getDataMgr(context).saveShare(share);
                Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("updateReplyReportStatus", "Failed to update reporting status");
        }

        return false;
    }

    /**
     * Removes one reply from a want in both stores and keeps the want's reply count in step. The
     * count drops by one if either store removed something, never below zero, and the want is
     * saved whenever it is non-null. Returns false only on an exception.
     */
    public static boolean deleteAWantReply(Context context,
                                           String wantID,
                                           String replyID) {
        boolean bResult = true;
        boolean bChangeStatus = false;
        Want want;

        try {
            if (Public.getReplies(context).removeAWantReply(wantID, replyID))
                bChangeStatus = true;
            // The adapter is told to refresh right after the reply list changes, and again at the
            // end once the want is saved.
            Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");

            /* Remove the reply from want data */
            want = Public.getWantsMgr(context).data(wantID);
            if (want != null && !want._id.equals("")) {
                for (Iterator<Reply> iter = want._replyArrayList.iterator(); iter.hasNext(); ) {
                    Reply r = iter.next();
                    if (r._id != null && r._id.equals(replyID)) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the list; only the first matching reply is removed.
                        iter.remove();
                        bChangeStatus = true;
                        break;
                    }
                }
            }

            // Example: _replyCount 3 with the reply removed from the reply list only gives 2 and a
            // save; with _replyCount already 0 it stays 0 but the want is still saved.
            if (bChangeStatus && want != null) {
                if (want._replyCount > 0)
                    want._replyCount--;
                Public.getDataMgr(context).saveWant(want);
            }
            Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("deleteWantReply", "Failed to delete a want reply");
            bResult = false;
        }
        return bResult;
    }

    /**
     * Share counterpart of deleteAWantReply, with the same two refresh broadcasts and the same
     * floor of zero on _replyCount.
     */
    public static boolean deleteAShareReply(Context context,
                                            String shareID,
                                            String replyID) {
        boolean bResult = true;
        boolean bChangeStatus = false;
        Share share;

        try {
            if (Public.getReplies(context).removeAShareReply(shareID, replyID))
                bChangeStatus = true;
            Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");

            /* Remove the reply from share data */
            share = Public.getSharesMgr(context).data(shareID);
            if (share != null && share._id != null && !share._id.equals("")) {
                for (Iterator<Reply> iter = share._replyArrayList.iterator(); iter.hasNext(); ) {
                    Reply r = iter.next();
                    if (r._id != null && r._id.equals(replyID)) {
                        iter.remove();
                        bChangeStatus = true;
                        break;
                    }
                }
            }

            if (bChangeStatus && share != null) {
                if (share._replyCount > 0)
                    share._replyCount--;
                Public.getDataMgr(context).saveShare(share);
            }
            Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("deleteShareReply", "Failed to delete a share reply");
            bResult = false;
        }

        return bResult;
    }
}
