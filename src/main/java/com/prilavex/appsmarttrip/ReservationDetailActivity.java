/*
 * Shows one reservation read from the shared session: onCreate inflates the layout, viewDidLoad
 * looks up the top bar and the text views, and loadData fills those views from the
 * ReservationModel. The order matters because loadData writes to fields that only viewDidLoad
 * assigns, and viewDidLoad needs the views that setContentView inflates. Every exit through
 * finish, including the top bar's left button, plays a slide-out-to-the-right animation.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ReservationModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;

import java.text.DecimalFormat;

public class ReservationDetailActivity extends Activity {
	/**
	 * Replaced in onCreate by the model stored in the session under "Reservation"; all text that
	 * loadData writes comes from it.
	 */
	private ReservationModel reservation ;
	private TextView status;
	private TextView name;
	private TextView cost;
	private TextView detail;
	private TextView validDate;
	private TextView payment;
	private TextView remark;
	private TextView contactPhone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Placeholder so the field is never null before the session lookup.
		this.reservation = new ReservationModel();
		setContentView(R.layout.activity_reservation_detail);
		this.viewDidLoad();
		// Data is read from the session and bound on every creation, also when recreated from
		// saved state, as the views keep no text of their own.
		this.reservation = (ReservationModel) Session.getSession().get("Reservation");
		this.loadData();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	public void viewDidLoad(){
		// The top bar may be missing from the layout; then no back handling is wired, but the text
		// views are still looked up below.
		PageTopBar topbar = (PageTopBar)this.findViewById(R.id.activity_pagetopbar);
		if(topbar!=null){
			topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
				
				@Override
				public void topBarRightButtonClicked() {
					
				}
				
				@Override
				public void topBarLeftButtonClicked() {
					// Only the left button acts; it goes through the overridden finish, so the
					// exit animation runs.
					finish();
				}
				
				@Override
				public void topBarHomeButtonClicked() {
					
				}
			});
		}
		
		this.status = (TextView)this.findViewById(R.id.reservation_status);
		this.name = (TextView)this.findViewById(R.id.reservation_name);
		this.cost = (TextView)this.findViewById(R.id.reservation_cost);
		this.detail = (TextView)this.findViewById(R.id.reservation_detail);
		this.validDate = (TextView)this.findViewById(R.id.reservation_validDate);
		this.payment = (TextView)this.findViewById(R.id.reservation_payment);
		this.remark = (TextView)this.findViewById(R.id.reservation_remark);
		this.contactPhone = (TextView)this.findViewById(R.id.reservation_contractPhone);
		
	}
	public void loadData(){
		// Status 1 and 2 change the label; any other value keeps the layout's text.
		if(this.reservation.Status == 1){
			this.status.setText("商户已受理");
		}else if(this.reservation.Status == 2){
			this.status.setText("已消费");
		}
		
		// Always two decimals, with integer digits only as needed: 37.5 prints as 37.50 and 0.5 as
		// .50.
		DecimalFormat format = new DecimalFormat("###.00");
		
		this.name.setText(this.reservation.ContractName);
		// The total is quantity times unit price, e.g. 3 × 12.5 = 37.5, shown as ￥37.50.
		this.cost.setText("￥"+format.format(this.reservation.Quantity*this.reservation.TargetPrice));
		this.detail.setText(String.format("%s  X%d  ￥%s", this.reservation.TargetName,this.reservation.Quantity,format.format(this.reservation.TargetPrice)));
		// Creation time and scheduled time are joined by a dash, and both use the same date
		// pattern.
		this.validDate.setText(String.format("%s——%s",
				AppStripHelper.doubleTimeToString(this.reservation.CreateDate,"yyyy.MM.dd HH:mm"), 
				AppStripHelper.doubleTimeToString(this.reservation.ScheduledDate,"yyyy.MM.dd HH:mm")));
		this.remark.setText(this.reservation.Remark);
		this.contactPhone.setText(this.reservation.ContractPhone);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the outgoing page slides to the right while the page below
		// stays still.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}

}
