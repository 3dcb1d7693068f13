/*
 * Shows a paged customer-service conversation and lets the user post new questions. loadData
 * requests one page of the feedback list. handler rebuilds llContent from that page, adding a user
 * bubble for each "question" and an admin bubble for each "answer", then scrolls to the bottom.
 * Pull-down refresh clears the list and reloads the current page, while load-more moves page
 * forward and rolls it back when the page is empty or fails. onClick posts a new question, and
 * submitHandler reloads the list and clears the input on success.
 */
package com.valtavex.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

/**
 * 客服中心
 *
 */

public class ServiceCenterActivity extends BaseActivity implements View.OnClickListener
{

	private EditText etContent;
	private Button btnQuestion;
	private LinearLayout llContent;
	private PtrClassicFrameLayout pcfContent;
	private ScrollView svContent;

	/**
	 * what 1 means the question was accepted: the list is reloaded at the current page and the
	 * input is cleared; what 2 only shows the error.
	 */
	Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 1:
				Toast.makeText(ServiceCenterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				loadData();
				etContent.setText("");
				break;
			case 2:
				Toast.makeText(ServiceCenterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Each non-empty reply replaces everything currently in llContent, so after load-more only the
	 * newest page is on screen.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 1:
				List<Map<String, Object>> myData = JsonUtil.GetMapList(msg.obj.toString());
				if (myData.size() > 0) {
					llContent.removeAllViews();
					// A single entry can add two rows, its question first and then its answer, so
					// each reply shows directly under its question.
					for (Map<String, Object> map : myData) {
						if (map.containsKey("question")) {
							View adminView = View.inflate(ServiceCenterActivity.this, R.layout.layout_question_item_user, null);
							TextView userName = (TextView) adminView.findViewById(R.id.questionItemUser_tvUserName);
							TextView userTime = (TextView) adminView.findViewById(R.id.questionItemUser_tvUserTime);
							TextView userMsg = (TextView) adminView.findViewById(R.id.questionItemUser_tvUserMsg);
							ImageView userFace = (ImageView) adminView.findViewById(R.id.questionItemUser_imgUserFace);
							if (map.containsKey("alias")) {
								userName.setText(map.get("alias").toString());
							}
							if (map.containsKey("msg_time")) {
								userTime.setText(map.get("msg_time").toString());
							}
							if (map.containsKey("user_picture")) {
								Picasso.get()
										.load(ImageUtil.initUrl(map.get("user_picture").toString())).fit()
										.centerCrop()
										.transform(new ImageCircleTransformUtil())
										.placeholder(R.drawable.default_150_c)
										.into(userFace);
							}
							userMsg.setText(map.get("question").toString());
							llContent.addView(adminView);
						}
						if (map.containsKey("answer")) {
							View adminView = View.inflate(ServiceCenterActivity.this, R.layout.layout_question_item_admin, null);
							TextView adminName = (TextView) adminView.findViewById(R.id.questionItemUser_tvAdminName);
							TextView adminTime = (TextView) adminView.findViewById(R.id.questionItemUser_tvAdminTime);
							TextView adminMsg = (TextView) adminView.findViewById(R.id.questionItemUser_tvAdminMsg);
							if (map.containsKey("replytime")) {
								adminTime.setText(map.get("replytime").toString());
							}
							if (map.containsKey("replyname")) {
								adminName.setText(map.get("replyname").toString());
							}
							adminMsg.setText(map.get("answer").toString());
							llContent.addView(adminView);
						}
					}
					scrollToBottom(svContent, llContent);
				} else {
					// An empty reply after a load-more steps page back, so that page 3 returning
					// nothing leaves page at 2; an empty page 1 leaves the shown rows untouched.
					if (page > 1) {
						page = page - 1;
						Toast.makeText(ServiceCenterActivity.this, "没有更多数据了!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 2:
				// A failed load rolls page back the same way, except on page 1.
				if (page > 1) {
					page--;
				}
				Toast.makeText(ServiceCenterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void initView() {
		llContent = (LinearLayout) findViewById(R.id.questionList_llContent);
		pcfContent = (PtrClassicFrameLayout) findViewById(R.id.questionList_pcfContent);
		etContent = (EditText) findViewById(R.id.serviceCenter_etContent);
		btnQuestion = (Button) findViewById(R.id.serviceCenter_btnQuestion);
		svContent = (ScrollView) findViewById(R.id.serviceCenter_svContent);
	}

	/**
	 * Queues the scroll on the calling thread's message loop so that it runs after the rows just
	 * added, which usually have been measured by then.
	 */
	public static void scrollToBottom(final View scrollView, final View inner) {
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			public void run() {
				if (scrollView == null || inner == null) {
					return;
				}
				// With 1800 px of content and a 1200 px viewport the offset is 600; content
				// shorter than the viewport is clamped to 0, which keeps the view at the top.
				int offset = inner.getMeasuredHeight() - scrollView.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scrollView.scrollTo(0, offset);
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.serviceCenter_btnQuestion:
			// An empty question is rejected locally, without any request.
			if (etContent.getText().toString().equals("")) {
				Toast.makeText(this, "请输入您的问题!", Toast.LENGTH_SHORT).show();
			} else {
				String url = "token=" + Global.token +
						"&type=addfeedback" +
						"&content=" + etContent.getText().toString();
				post(url, submitHandler);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_service_center);
		super.onCreate(savedInstanceState);

		// loadData is called before the listeners and the pull handler are set up, so the first
		// page is requested as soon as the views are bound.
		initView();
		loadData();
		initListener();
		init();

	}

	/**
	 * Both pull directions wait one second and then check isFinishing, so no reload starts after
	 * the screen has begun closing.
	 */
	private void init() {
		pcfContent.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler2(pcfContent) {
			@Override
			public void onLoadMoreBegin(PtrFrameLayout frame) {
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						pcfContent.refreshComplete();
						// refreshComplete runs before page is advanced, and handler undoes the
						// increment if the new page is empty or fails.
						page++;
						loadData();
					}
				}, 1000);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						if (llContent != null) {
							// Refresh clears the rows but keeps page as it is, so it reloads
							// whichever page was last requested.
							llContent.removeAllViews();
						}
						pcfContent.refreshComplete();
						loadData();
					}
				}, 1000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull-down may start only when the content can be pulled down under the
				// library's default check.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
	}

	private void initListener() {
		btnQuestion.setOnClickListener(this);
	}

	/**
	 * Requests the current page; the reply reaches handler, which may change page again.
	 */
	private void loadData() {
		String url = "token=" + Global.token +
				"&type=feedbacklist" +
				"&page=" + page;
		post(url, handler);
	}

}
