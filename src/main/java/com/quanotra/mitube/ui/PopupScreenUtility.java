/*
 * Builds the pop-up action menus for wants, shares, replies and sub-replies, plus a toast helper,
 * a one-button dialog and action-bar menus. Each menu method first checks the login state, and the
 * reply menus also check the ids. It then builds a list of label maps based on whether the current
 * account wrote the item or owns its parent, and shows that list inside an AlertDialog. Reply
 * menus dispatch clicks by comparing the clicked row's text with the same localized strings used
 * to build them. Want and share menus dispatch by row position, so the order in which rows are
 * added must match their switch cases. Delete and cancel-report actions open a yes/no confirmation
 * whose positive button sends a request through HttpDataExchangeLite. Local state is then updated
 * through DataUtils, the want or share managers, or a listener.
 */
package com.quanotra.mitube.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotra.mitube.EditTextActivity;
import com.quanotra.mitube.MediaSelectActivity;
import com.quanotra.mitube.NewShareActivity;
import com.quanotra.mitube.NewWantActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.SubReplyListActivity;
import com.quanotra.mitube.WantReportActivity;
import com.quanotra.mitube.components.ActionBarItem;
import com.quanotra.mitube.components.ActionBarMenu;
import com.quanotra.mitube.data.DataUtils;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.objects.SubReply;
import com.quanotra.mitube.objects.Want;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and no fields, so nothing is kept between calls; every method takes
 * the Context it needs for strings, dialogs and activity launches.
 */
public class PopupScreenUtility {
	// The following method shows the more menu for a reply
	public static void showMoreMenuForWantReply(final Context context, final String wantID,
			final String wantActorId, final Reply rplData)
	{
		// A null context ends the method before anything else, since every later step needs it for
		// strings, the account and the dialog.
		if (context == null)
		{
			Log.e("WantReplyMoreMenu", "Invalid content value!");
			return;
		}
		
		// A false result from checkLoginAndHint ends the method without a menu; no other work is
		// done for a logged-out user.
		if (Public.getAccount(context).checkLoginAndHint(context) == false)
		{
			// Notify the user to login first
			Log.e("WantReplyMoreMenu", "User does not login system");
			return;
		}
		
		// Each id is needed later: wantActorId for the owner check, the reply actor id for the
		// author check, and the reply id for every server request and local update. If any is null
		// or empty, only the invalid-user-info toast appears.
		if (wantActorId == null || wantActorId.isEmpty() == true || rplData == null ||
				rplData._actor == null || rplData._actor._id == null || rplData._actor._id.isEmpty() == true || 
				rplData._id == null || rplData._id.isEmpty() == true)
		{
			showToastWithTextOnly(context, context.getString(R.string.string_invalid_user_info));
			return;
		}
		
		// Ownership of the want is worked out once here and captured by the checks below; it is
		// not rechecked when a row is clicked.
		final boolean isWantActor = Public.getAccount(context).isCurrentUser(wantActorId);

		// The want owner gets no menu at all for a reply already marked helpful, so that reply
		// cannot be marked again or reported by the owner from here.
		if (isWantActor == true && rplData._helpful == true)
		{
			// Ignore the event when my want is selected as helpful
			return;
		}
		
			ListView modeList = new ListView(context);
			
			ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
			Map<String, String> hmItem;
			
			// Rows are added in this order: Edit (author only), Reply, then one role-specific
			// group, then Cancel. For example, an author sees Edit, Reply, Delete, Cancel, while a
			// stranger who already reported sees Reply, Cancel report, Cancel.
			boolean isReplyActor = Public.getAccount(context).isCurrentUser(rplData._actor._id);
			
			if (isReplyActor == true)
			{
				// This user wrote this reply
				hmItem = new HashMap<String, String>();
				hmItem.put("name", context.getString(R.string.string_edit_text));
				listData.add(hmItem);
			}
			
			hmItem = new HashMap<String, String>();
			hmItem.put("name", context.getString(R.string.action_name_reply));
			listData.add(hmItem);
			
			if (isReplyActor == true)
			{
				// This user wrote this reply
				hmItem = new HashMap<String, String>();
				hmItem.put("name", context.getString(R.string.string_delete));
				listData.add(hmItem);
			} else if (isWantActor == true)
			{
				// This user is the owner of this want
				if (rplData._statusToMe._reporting == false && rplData._helpful == false)
				{
					// Inside this branch _helpful is always false, because the owner-and-helpful
					// case returned earlier, so only _reporting decides whether Helpful appears.
					// An owner who has not reported sees Reply, Helpful, Report, Cancel.
					hmItem = new HashMap<String, String>();
					hmItem.put("name", context.getString(R.string.string_helpful));
					listData.add(hmItem);
				}
				
				hmItem = new HashMap<String, String>();
				// The label toggles on the reply's report state: Cancel report when this user
				// already reports it, otherwise the report screen title; the click handler
				// compares against both strings.
				hmItem.put("name", 
						(rplData._statusToMe._reporting == true) ? 
								context.getString(R.string.string_cancel_report) :
									context.getString(R.string.title_activity_want_report));
				listData.add(hmItem);
				
			} else
			{
				// This user did not write this reply and is not the owner of this want
				hmItem = new HashMap<String, String>();
				hmItem.put("name", 
						(rplData._statusToMe._reporting == true) ? 
								context.getString(R.string.string_cancel_report) :
									context.getString(R.string.title_activity_want_report));
				listData.add(hmItem);
			}

			hmItem = new HashMap<String, String>();
			hmItem.put("name", context.getString(R.string.cancel));
			listData.add(hmItem);
			
			// One row per map, with the "name" value shown in R.id.list_textview of
			// listrow_center; the handler later reads the label back from that same view id.
			SimpleAdapter adapter = new SimpleAdapter(context, listData,
					R.layout.listrow_center, new String[]{"name"}, new int[]{R.id.list_textview});
			modeList.setAdapter(adapter);
			
			final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(null)
				.setView(modeList)
				.create();
			
			// A touch outside the dialog does not close the menu; a row click closes it.
			dialog.setCanceledOnTouchOutside(false);
			
			dialog.show();
			
			modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The menu closes on every row click before any action runs; the Cancel row
					// matches none of the branches below, so closing is all it does.
					dialog.cancel();
					
					// The label is matched instead of the position because the number and order of
					// rows change with the user's role.
					final TextView textView = (TextView)view.findViewById(R.id.list_textview);

					if (textView == null)
					{
						Log.e("WantReplyMoreMenu", "Can't find text view handle");
						return;
					}
					
					String textString = textView.getText().toString();
					
					if (textString == null)
					{
						return;
					}
					
					// Delete asks for confirmation first; Yes sends the delete request and then
					// removes the reply from the want's local data, and No only closes the prompt.
					if (textString.equals(context.getString(R.string.string_delete)) == true)
					{
						new AlertDialog.Builder(context)
							.setTitle(null)
							.setMessage(context.getString(R.string.string_delete_reply))
							.setNegativeButton(context.getString(R.string.no),
									new DialogInterface.OnClickListener() { 
									        
									        @Override 
									        public void onClick(DialogInterface dialog, int whichButton) { 
									            
									        } 
				                }) 
				                
				                .setPositiveButton(context.getString(R.string.yes),
				                		new DialogInterface.OnClickListener() { 
				                    
				                    @Override 
				                    public void onClick(DialogInterface dialog, int whichButton) { 
				                    	// Send the request to the server
				                    	HttpDataExchangeLite.deleteAReply(context, rplData._id);
				                    	
				                    	// Delete the reply in the local data
				                    	DataUtils.deleteAWantReply(context, wantID, rplData._id);
				                    } 
				                }).show();
					} else if (textString.equals(context.getString(R.string.string_helpful)) == true)
					{
		                // Yes sends the helpful request and then sets the reply's local helpful
		                // flag to true, which hides the owner's menu for it next time.
		                new AlertDialog.Builder(context) 
				        .setTitle(null) 
				        .setMessage(context.getString(R.string.string_report_helpful))
				        .setNegativeButton(context.getString(R.string.cancel),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				                
				            } 
				        }) 
				        
				        .setPositiveButton(context.getString(R.string.ok),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				            	// Send the request to the server
				            	HttpDataExchangeLite.addToHelpful(context, rplData._id);
				            	
				            	// Update the reply helpful status in the local data
				            	DataUtils.updateWantReplyHelpfulStatus(context, wantID, rplData._id, true);
				            } 
				        }).show();
					} else if (textString.equals(context.getString(R.string.title_activity_want_report)) == true)
					{
						// Reporting only opens the report screen with the reply and want ids; no
						// local report state is changed here.
						WantReportActivity.startWantReplyReport(context, rplData._id, wantID);
					} else if (textString.equals(context.getString(R.string.string_cancel_report)) == true)
					{
		                // Yes sends the cancel-report request and then clears the reply's local
		                // report flag, so the next menu shows Report again.
		                new AlertDialog.Builder(context) 
				        .setTitle(null) 
				        .setMessage(context.getString(R.string.string_cancel_report_confirm))
				        .setNegativeButton(context.getString(R.string.no),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				                
				            } 
				        }) 
				        
				        .setPositiveButton(context.getString(R.string.yes),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				            	// Send the request to the server
				            	HttpDataExchangeLite.cancelReport(context, rplData._id);
				            	
				            	// Update the report status in the local data
				            	DataUtils.updateWantReplyReportStatus(context, wantID, rplData._id, false);
				            } 
				        }).show();
					} else if (textString.equals(context.getString(R.string.string_edit_text)) == true)
					{
						Intent intent = new Intent(context, EditTextActivity.class);
						
						// The text type is passed as the enum ordinal, so reordering
						// EditTextActivity.TextType constants changes what the editor receives.
						// The reply id goes under INTENT_TAG_ATTACHMENT_INDEX and the current text
						// goes under INTENT_TAG_CONTENT.
						intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.EDIT.ordinal());
						intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", rplData._id);
						intent.putExtra("INTENT_TAG_CONTENT", rplData._content);
						context.startActivity(intent);
					} else if (textString.equals(context.getString(R.string.action_name_reply)) == true)
					{
						Intent intent = new Intent(context, EditTextActivity.class);
						
						// Replying passes the REPLY type and the reply id but no content.
						intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.REPLY.ordinal());
						intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", rplData._id);
						context.startActivity(intent);
					}
				}
			});
			
			return;
	}
	
	public static void showMoreMenuForShareReply(final Context context, final String shareId,
			final String shareActorId, final Reply replyData)
	{
		// Same flow as the want-reply menu, with no Helpful row and no owner-specific branch:
		// shareActorId is checked for emptiness but does not choose any rows.
		if (context == null)
		{
			Log.e("ShareReplyMoreMenu", "Invalid content value!");
			return;
		}
		
		if (Public.getAccount(context).checkLoginAndHint(context) == false)
		{
			// Notify the user to login first
			Log.e("ShareReplyMoreMenu", "User does not login system");
			return;
		}
		
		if (shareActorId == null || shareActorId.isEmpty() == true || replyData == null ||
				replyData._actor == null || replyData._actor._id == null || replyData._actor._id.isEmpty() == true || 
				replyData._id == null || replyData._id.isEmpty() == true)
		{
			showToastWithTextOnly(context, context.getString(R.string.string_invalid_user_info));
			return;
		}
		
		ListView modeList = new ListView(context);
		
		ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> hmItem;
		
		boolean isReplyActor = Public.getAccount(context).isCurrentUser(replyData._actor._id);
		
		if (isReplyActor == true)
		{
			// This user wrote this reply
			hmItem = new HashMap<String, String>();
			hmItem.put("name", context.getString(R.string.string_edit_text));
			listData.add(hmItem);
		}
		
		hmItem = new HashMap<String, String>();
		hmItem.put("name", context.getString(R.string.action_name_reply));
		listData.add(hmItem);
		
		// This repeats the author check from above with the same id, so Delete and Edit always
		// appear together. A non-author sees Reply, Report or Cancel report, and Cancel.
		if (Public.getAccount(context).isCurrentUser(replyData._actor._id) == true)
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("name", context.getString(R.string.string_delete));
			listData.add(hmItem);
		} else
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("name", 
					(replyData._statusToMe._reporting == true) ? 
							context.getString(R.string.string_cancel_report) :
								context.getString(R.string.title_activity_want_report));
			listData.add(hmItem);
		}
		
		hmItem = new HashMap<String, String>();
		hmItem.put("name", context.getString(R.string.cancel));
		listData.add(hmItem);
		
		SimpleAdapter adapter = new SimpleAdapter(context, listData,
				R.layout.listrow_center, new String[]{"name"}, new int[]{R.id.list_textview});
		modeList.setAdapter(adapter);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(null)
			.setView(modeList)
			.create();
		
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
		
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				dialog.cancel();
				
				final TextView textView = (TextView)view.findViewById(R.id.list_textview);

				if (textView == null)
				{
					Log.e("ShareReplyMoreMenu", "Can't find text view handle");
					return;
				}
				
				String textString = textView.getText().toString();
				
				if (textString == null)
				{
					return;
				}
				
				// The click handler matches labels exactly as in the want-reply menu; the Helpful
				// branch is absent because this menu never adds that row.
				if (textString.equals(context.getString(R.string.string_delete)) == true)
				{
					new AlertDialog.Builder(context)
						.setTitle(null)
						.setMessage(context.getString(R.string.string_delete_reply))
						.setNegativeButton(context.getString(R.string.no),
								new DialogInterface.OnClickListener() { 
								        
								        @Override 
								        public void onClick(DialogInterface dialog, int whichButton) { 
								            
								        } 
			                }) 
			                
			                .setPositiveButton(context.getString(R.string.yes),
			                		new DialogInterface.OnClickListener() { 
			                    
			                    @Override 
			                    public void onClick(DialogInterface dialog, int whichButton) { 
			                    	// Send the request to the server
			                    	HttpDataExchangeLite.deleteAReply(context, replyData._id);
			                    	
			                    	// Delete the reply in the local data
			                    	DataUtils.deleteAShareReply(context, shareId, replyData._id);
			                    } 
			                }).show();
				} else if (textString.equals(context.getString(R.string.title_activity_want_report)) == true)
				{
					// Opens the report screen for this reply, passing the share id so the report
					// is tied to its share.
					WantReportActivity.startShareReplyReport(context, replyData._id, shareId);
				} else if (textString.equals(context.getString(R.string.string_cancel_report)) == true)
				{
	                new AlertDialog.Builder(context) 
			        .setTitle(null) 
			        .setMessage(context.getString(R.string.string_cancel_report_confirm))
			        .setNegativeButton(context.getString(R.string.no),
			        		new DialogInterface.OnClickListener() { 
			            
			            @Override 
			            public void onClick(DialogInterface dialog, int whichButton) { 
			                
			            } 
			        }) 
			        
			        .setPositiveButton(context.getString(R.string.yes),
			        		new DialogInterface.OnClickListener() { 
			            
			            @Override 
			            public void onClick(DialogInterface dialog, int whichButton) { 
			            	// Send the request to the server
			            	HttpDataExchangeLite.cancelReport(context, replyData._id);
			            	
			            	// Update the report status in the local data
			            	DataUtils.updateShareReplyReportStatus(context, shareId, replyData._id, false);
			            } 
			        }).show();
				} else if (textString.equals(context.getString(R.string.string_edit_text)) == true)
				{
					Intent intent = new Intent(context, EditTextActivity.class);
					
					intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.EDIT.ordinal());
					intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyData._id);
					intent.putExtra("INTENT_TAG_CONTENT", replyData._content);
					context.startActivity(intent);
				} else if (textString.equals(context.getString(R.string.action_name_reply)) == true)
				{
					Intent intent = new Intent(context, EditTextActivity.class);
					
					intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.REPLY.ordinal());
					intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyData._id);
					context.startActivity(intent);
				}
			}
		});
	}
	
	public static void showMoreMenuForSubReply(final Context context, final String replyId,
			final String replyActorId, final SubReply subReply,
			final SubReplyListActivity.PopScreenUtilityListener listener)
	{
		// A null context or a logged-out user returns silently, with no log and no toast. Local
		// changes for sub-replies are left to the listener; with a null listener, Delete and
		// Cancel report only reach the server, and Report and Edit do nothing.
		if (context == null || Public.getAccount(context).checkLoginAndHint(context) == false)
		{
			return;
		}
		
		// replyActorId is only checked here and does not affect which rows are shown.
		if (replyActorId == null || replyActorId.isEmpty() == true || subReply == null ||
				subReply._actor == null || subReply._actor._id == null || subReply._actor._id.isEmpty() == true || 
				subReply._id == null || subReply._id.isEmpty() == true)
		{
			showToastWithTextOnly(context, context.getString(R.string.string_invalid_user_info));
			return;
		}
		
		ListView modeList = new ListView(context);
		
		ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> hmItem;
		
		// An author sees Edit, Delete, Cancel, and anyone else sees Report or Cancel report, then
		// Cancel. Unlike the other reply menus, there is no Reply row.
		if (Public.getAccount(context).isCurrentUser(subReply._actor._id) == true)
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("name", context.getString(R.string.string_edit_text));
			listData.add(hmItem);
			
			hmItem = new HashMap<String, String>();
			hmItem.put("name", context.getString(R.string.string_delete));
			listData.add(hmItem);
		} else
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("name", 
					(subReply._statusToMe._reporting == true) ? 
							context.getString(R.string.string_cancel_report) :
								context.getString(R.string.title_activity_want_report));
			listData.add(hmItem);
		}
		
		hmItem = new HashMap<String, String>();
		hmItem.put("name", context.getString(R.string.cancel));
		listData.add(hmItem);
		
		SimpleAdapter adapter = new SimpleAdapter(context, listData,
				R.layout.listrow_center, new String[]{"name"}, new int[]{R.id.list_textview});
		modeList.setAdapter(adapter);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(null)
			.setView(modeList)
			.create();
		
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
		
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				dialog.cancel();
				
				final TextView textView = (TextView)view.findViewById(R.id.list_textview);

				if (textView == null)
				{
					return;
				}
				
				String textString = textView.getText().toString();
				
				// An empty label is ignored as well as a null one, so a row with no text triggers
				// nothing.
				if (textString == null || textString.isEmpty() == true)
				{
					return;
				}
				
				if (textString.equals(context.getString(R.string.string_delete)) == true)
				{
					new AlertDialog.Builder(context)
						.setTitle(null)
						.setMessage(context.getString(R.string.string_delete_reply))
						.setNegativeButton(context.getString(R.string.no),
								new DialogInterface.OnClickListener() { 
								        
								        @Override 
								        public void onClick(DialogInterface dialog, int whichButton) { 
								            
								        } 
			                }) 
			                
			                .setPositiveButton(context.getString(R.string.yes),
			                		new DialogInterface.OnClickListener() { 
			                    
			                    @Override 
			                    public void onClick(DialogInterface dialog, int whichButton) { 
			                    	// Send the request to the server
			                    	HttpDataExchangeLite.deleteAReply(context, subReply._id);
			                    	
			                    	// Call the listener
			                    	if (listener != null)
			                    	{
			                    		// The listener hears about the deletion right after the
			                    		// request call, so the caller can remove the sub-reply
			                    		// from its own list.
			                    		listener.onDelete(subReply._id);
			                    	}
			                    } 
			                }).show();
				} else if (textString.equals(context.getString(R.string.title_activity_want_report)) == true)
				{
					if (listener != null)
					{
						// Reporting is handed to the listener with the sub-reply id, instead of
						// opening a report screen from here.
						listener.onStartReportSubReply(subReply._id);
					}
				} else if (textString.equals(context.getString(R.string.string_cancel_report)) == true)
				{
	                new AlertDialog.Builder(context) 
			        .setTitle(null) 
			        .setMessage(context.getString(R.string.string_cancel_report_confirm))
			        .setNegativeButton(context.getString(R.string.no),
			        		new DialogInterface.OnClickListener() { 
			            
			            @Override 
			            public void onClick(DialogInterface dialog, int whichButton) { 
			                
			            } 
			        }) 
			        
			        .setPositiveButton(context.getString(R.string.yes),
			        		new DialogInterface.OnClickListener() { 
			            
			            @Override 
			            public void onClick(DialogInterface dialog, int whichButton) { 
			            	// Send the request to the server
			            	HttpDataExchangeLite.cancelReport(context, subReply._id);
			            	
			            	// Call the listener
			            	if (listener != null)
			            	{
			            		// The listener is told about the cancelled report so it can clear
			            		// the sub-reply's report state itself.
			            		listener.onCancelReportSubReply(subReply._id);
			            	}
			            } 
			        }).show();
				} else if (textString.equals(context.getString(R.string.string_edit_text)) == true)
				{
					if (listener != null)
					{
						// Editing is handed to the listener with the id and current text, instead
						// of starting EditTextActivity here.
						listener.onStartEditSubReply(subReply._id, subReply._content);
					}
				}
			}
		});		
	}
	
	// The following methods are used to show hint text
	public static void showToastWithTextOnly(Context context, String strMessage)
	{
		// Passing -1 as the resource id means no icon, so this shows a short toast with text only.
		showToast(context, strMessage, Toast.LENGTH_SHORT, -1);
	}
	
	public static void showToast(Context context, String strMessage, int duration, int resourceId)
	{
		Toast myToast = Toast.makeText(context, strMessage, duration);
				
		// Any value other than -1 is used as an image resource and inserted at index 0 of the
		// toast's view, ahead of the text. If that view is not a LinearLayout, or is null, the
		// exception is caught and logged, and the toast still shows its text only.
		if (resourceId != -1)
		{
			try {
				LinearLayout toastLayout = (LinearLayout) myToast.getView();

				ImageView imageView = new ImageView(context);
				imageView.setImageResource(resourceId);
			
				toastLayout.addView(imageView, 0);
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
				Log.e(PopupScreenUtility.class.getSimpleName(), exc.toString());
			}
		}
		myToast.show();
	}
	
	// Used to process the want listing view
	public static void showMoreMenuForWant(final Context context, final Want wantData)
	{
		// Rows are read back by position: the owner gets 0 reply later toggle, 1 Edit, 2 Delete, 3
		// Cancel, and others get 0 reply later toggle, 1 Report or Cancel report, 2 Cancel. Adding
		// or reordering rows requires the matching change in both switches below.
		if (Public.getAccount(context).checkLoginAndHint(context) == false)
		{
			return;
		}
		
		ListView modeList = new ListView(context);
		
		ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> hmItem;
		
		// Add the reply later item
		hmItem = new HashMap<String, String>();
		// The label reflects _replyLater as it is now; replyLater() reads the same flag on click
		// to choose add or remove.
		if (wantData._statusToMe._replyLater == true)
			hmItem.put("action", context.getString(R.string.string_cancel_reply_later));
		else
			hmItem.put("action", context.getString(R.string.string_reply_later));
		listData.add(hmItem);
		
		// The following actions are for want listing view
		boolean isWantActor = Public.getAccount(context).isCurrentUser(wantData._actor._id);
		
		if (isWantActor == true)
		{
			// This is my want
			hmItem = new HashMap<String, String>();
			hmItem.put("action", context.getString(R.string.string_edit_text));
			listData.add(hmItem);
		}
		
		// Edit and Delete are added under separate checks of the same flag, so for the owner they
		// always come as rows 1 and 2.
		if (isWantActor == true)
		{
			// This is my want
			hmItem = new HashMap<String, String>();
			hmItem.put("action", context.getString(R.string.string_delete));
			listData.add(hmItem);
		} else
		{
			// This is not my want
			hmItem = new HashMap<String, String>();
			hmItem.put("action", 
					(wantData._statusToMe._reporting == true) ? 
							context.getString(R.string.string_cancel_report) :
								context.getString(R.string.title_activity_want_report));
			listData.add(hmItem);
		}

		hmItem = new HashMap<String, String>();
		hmItem.put("action", context.getString(R.string.cancel));
		listData.add(hmItem);

		// This menu stores its labels under "action" rather than "name"; the key only has to match
		// the from-array given to the adapter.
		SimpleAdapter adapter = new SimpleAdapter(context, listData,
				R.layout.listrow_center, new String[]{"action"}, new int[]{R.id.list_textview});
		modeList.setAdapter(adapter);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(null)
			.setView(modeList)
			.create();
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				dialog.cancel();
				
				// Ownership is worked out again on click to pick a switch. The positions assume
				// the role has not changed since the menu was built.
				boolean isWantActor = Public.getAccount(context).isCurrentUser(wantData._actor._id);
				
				if (isWantActor == true)
				{
					// This is my want
					switch (position)
					{
					case 0:
					{
						// reply later
						replyLater(context, wantData);
					} break;
					case 1:
					{
						// Edit
						Intent intent = new Intent(context, EditTextActivity.class);
						
						// Edit passes the want id under INTENT_TAG_WANT_ID; the reply menus use
						// INTENT_TAG_ATTACHMENT_INDEX and the share menu uses INTENT_TAG_SHARE_ID
						// for the item being edited.
						intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.EDIT.ordinal());
						intent.putExtra("INTENT_TAG_WANT_ID", wantData._id);
						intent.putExtra("INTENT_TAG_CONTENT", wantData._content);
						context.startActivity(intent);
					} break;
					case 2:
					{
						// Delete
		                new AlertDialog.Builder(context) 
				        .setTitle(null) 
				        .setMessage(context.getString(R.string.string_delete_want))
				        .setNegativeButton(context.getString(R.string.no),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				                
				            } 
				        }) 
				        
				        .setPositiveButton(context.getString(R.string.yes),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				            	// Send the want deletion request to the server
				            	HttpDataExchangeLite.sendDeleteWantRequestToServer(context, wantData._id);
				            	
				            	// Delete the want in the local data
				            	Public.getWantsMgr(context).deleteWant(wantData._id);
				            } 
				        }).show();
					}  break;
					case 3:
						// Cancel
						dialog.dismiss();
						break;
					default:
						Log.e("WantDetailActivity", "Unknown item id " + position);
						break;
					}
				} else
				{
					// This is not my want
					switch (position) {
					case 0: {
						// reply later
						replyLater(context, wantData);
					} break;
					case 1: {
						// report
						if (wantData._statusToMe._reporting == false)
						{
							WantReportActivity.startReport(context, wantData._id);
						} else
						{
							// Ask the user to confirm cancelling the report
			                new AlertDialog.Builder(context) 
					        .setTitle(null) 
					        .setMessage(context.getString(R.string.string_cancel_report_confirm))
					        .setNegativeButton(context.getString(R.string.no),
					        		new DialogInterface.OnClickListener() { 
					            
					            @Override 
					            public void onClick(DialogInterface dialog, int whichButton) { 
					            	dialog.dismiss();
					            } 
					        }) 
					        
					        .setPositiveButton(context.getString(R.string.yes),
					        		new DialogInterface.OnClickListener() { 
					            
					            @Override 
					            public void onClick(DialogInterface dialog, int whichButton) { 
					            	// Send the want cancel report request to the server
					            	HttpDataExchangeLite.cancelReportAWant(context, wantData._id);
					            	
					            	// Clear the want report status in the local data
					            	DataUtils.updateWantReportStatus(context, wantData._id, false);
					            } 
					        }).show();
						}
					} break;
					case 2: {
						// Cancel
						dialog.dismiss();
						break;
					}
					default:
						Log.e("WantDetailActivity", "Unknown item id " + position);
						break;
					}
				}
			}
		});		
	}
	
	private static void replyLater(Context context, Want want)
	{
		// Only a server request is made here; want._statusToMe._replyLater is not changed locally
		// by this method, so the next menu's label depends on whatever updates that flag
		// elsewhere.
		if (want._statusToMe._replyLater == true)
		{
			// Already in the reply later list, remove it from the list
			HttpDataExchangeLite.removeFromReplyLaterList(context, want._id);
		} else
		{
			// Not yet in the reply later list, add it to the list
			HttpDataExchangeLite.addToReplyLaterList(context, want._id);
		}
	}

	// The following methods are used to process share list view
	public static void showMoreMenuForShare(final Context context, final Share share)
	{
		// Same as the want menu without the reply later row: the owner gets 0 Edit, 1 Delete, 2
		// Cancel, and others get 0 Report or Cancel report, 1 Cancel. The switches below rely on
		// this order.
		if (Public.getAccount(context).checkLoginAndHint(context) == false)
		{
			return;
		}

		ListView modeList = new ListView(context);
		
		ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> hmItem;
		
		// The following actions are for share listing view
		boolean isWantActor = Public.getAccount(context).isCurrentUser(share._actor._id);
		
		if (isWantActor == true)
		{
			// This is my share
			hmItem = new HashMap<String, String>();
			hmItem.put("action", context.getString(R.string.string_edit_text));
			listData.add(hmItem);
		}
		
		if (isWantActor == true)
		{
			// This is my share
			hmItem = new HashMap<String, String>();
			hmItem.put("action", context.getString(R.string.string_delete));
			listData.add(hmItem);
		} else
		{
			// This is some other user's share
			hmItem = new HashMap<String, String>();
			hmItem.put("action", 
					(share._statusToMe._reporting == true) ? 
							context.getString(R.string.string_cancel_report) :
								context.getString(R.string.title_activity_want_report));
			listData.add(hmItem);
		}
		
		hmItem = new HashMap<String, String>();
		hmItem.put("action", context.getString(R.string.cancel));
		listData.add(hmItem);
		
		SimpleAdapter adapter = new SimpleAdapter(context, listData,
				R.layout.listrow_center, new String[]{"action"}, new int[]{R.id.list_textview});
		modeList.setAdapter(adapter);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(null)
			.setView(modeList)
			.create();
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				dialog.cancel();
				
				// The author check is repeated on click to pick the position table, the same way
				// as in the want menu.
				boolean isWantActor = Public.getAccount(context).isCurrentUser(share._actor._id);
				
				if (isWantActor == true)
				{
					// This is my share
					switch (position)
					{
					case 0:
					{
						// Edit
						Intent intent = new Intent(context, EditTextActivity.class);
						
						intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.EDIT.ordinal());
						intent.putExtra("INTENT_TAG_SHARE_ID", share._id);
						intent.putExtra("INTENT_TAG_CONTENT", share._content);
						context.startActivity(intent);
					} break;
					case 1:
					{
						// Delete
		                new AlertDialog.Builder(context) 
				        .setTitle(null) 
				        .setMessage(context.getString(R.string.confirm_delete_share))
				        .setNegativeButton(context.getString(R.string.no),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				                
				            } 
				        }) 
				        
				        .setPositiveButton(context.getString(R.string.yes),
				        		new DialogInterface.OnClickListener() { 
				            
				            @Override 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				            	// Notify the server of the deletion
				            	HttpDataExchangeLite.sendDeleteShareRequestToServer(context, share._id);
				            	
				            	// Delete the share in the local data
				            	Public.getSharesMgr(context).deleteShare(share._id);
				            } 
				        }).show();
					}  break;
					case 2:
						// Cancel
						dialog.dismiss();
						break;
					default:
						Log.e("Share List", "Unknown item id " + position);
						break;
					}
				} else
				{
					// This is not my share
					switch (position) {
					case 0: {
						// report
						if (share._statusToMe._reporting == false)
						{
							// Opens the share report screen; the local report flag is not changed
							// here.
							WantReportActivity.startShareReport(context, share._id);
						} else
						{
							// Ask the user to confirm cancelling the report
			                new AlertDialog.Builder(context) 
					        .setTitle(null) 
					        .setMessage(context.getString(R.string.string_cancel_report_confirm))
					        .setNegativeButton(context.getString(R.string.no),
					        		new DialogInterface.OnClickListener() { 
					            
					            @Override 
					            public void onClick(DialogInterface dialog, int whichButton) { 
					            	dialog.dismiss();
					            } 
					        }) 
					        
					        .setPositiveButton(context.getString(R.string.yes),
					        		new DialogInterface.OnClickListener() { 
					            
					            @Override 
					            public void onClick(DialogInterface dialog, int whichButton) { 
					            	// Send the share cancel report request to the server
					            	HttpDataExchangeLite.cancelReportAShare(context, share._id);
					            	
					            	// Clear the share report status in the local data
					            	DataUtils.updateShareReportStatus(context, share._id, false);
					            } 
					        }).show();
						}
					} break;
					case 1: {
						// Cancel
						dialog.dismiss();
						break;
					}
					default:
						Log.e("Share List", "Unknown item id " + position);
						break;
					}
				}
			}
		});
		
	}
	
	// Shows a dialog with a single button that dismisses it; -1 leaves a text out
	public static void showDialogWithOneButton(Context context, int hintTextId, int titleTextId, int switchOnTextId)
	{
		// setCancelable(false) means the back key cannot close this dialog, so its single button
		// is the way out. Any id given as -1 becomes null text, which leaves that part out.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);

		{
			String strHint = (hintTextId != -1) ? context.getString(hintTextId) : null;

			builder.setMessage(strHint);
		}
		
		{
			String strTitle = (titleTextId != -1) ? context.getString(titleTextId) : null;
			builder.setTitle(strTitle);
		}

		{
			String strOn = (switchOnTextId != -1) ? context.getString(switchOnTextId) : null;

			builder.setPositiveButton(strOn, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button only closes the dialog and runs no other action.
					dialog.dismiss();
				}
			});
		}
		
		builder.create().show();
	}
	
	// Action bar item menu
	public static ActionBarMenu createNewWantMenu(final Context context)
	{
		// The array order sets the positions used below: 0 starts a "general" want and 1 starts an
		// "instant" want.
		String[] items = {
				context.getString(R.string.action_name_new_general_want),
				context.getString(R.string.action_name_new_instant_want)
		};
		
		ActionBarMenu.OnItemOnClickListener listener = new ActionBarMenu.OnItemOnClickListener()
		{
			@Override
			public void onItemClick(ActionBarItem item, int position) {
				switch (position)
				{
				case 0:
					NewWantActivity.newWant(context, "general");
					break;
				case 1:
					NewWantActivity.newWant(context, "instant");
					break;
				default:
					break;
				}
			} };
					
		// The menu is only built and returned here; showing it is up to the caller.
		return createActionBarMenu(context, items, listener);
	}
	
	public static ActionBarMenu createActionBarMenu(final Context context, String[] items, ActionBarMenu.OnItemOnClickListener listener)
	{
		// One ActionBarItem is added per string, in array order, so the position the listener
		// receives equals the array index. An empty array gives a menu with no items.
		ActionBarMenu menu = new ActionBarMenu(context, -2, -2);
				
		for (int i = 0; i < items.length; i++)
		{
			menu.addAction(new ActionBarItem(context, items[i], -1));
			// The same listener is set again on each pass, so the last call leaves it in place;
			// with no items it is never set.
			menu.setItemOnClickListener(listener);
		}
		return menu;
	}
	
	public static void newShare(final Context context)
	{
		MediaSelectActivity.select(context, new MediaSelectActivity.OnSelectedListener()
		{
			@Override
			public void onSelected(int code, Object object) {
				switch (code)
				{
				case 101:
				case 103:
					// Only codes 101 and 103 start a new share, passing the code, an empty string
					// and the returned object cast to Uri. Any other code is ignored, and a
					// non-Uri object would fail this cast.
					NewShareActivity.newShare(context, code, "", (Uri)object);
					break;
				default:
					break;
				}
			} }, false, true, false, true, false);
	}
	
	enum ListAction
	{
		HELPFUL,
		REPORT,
		DELETE,
		CANCEL;
	}
}
