/*
 * Lets the user choose invoice content from a list passed in the "data" extra, enter an invoice
 * header and a taxpayer number, and returns all three to the caller. loadInvoice turns the list
 * into radio buttons separated by thin lines and preselects the first one. invoiceContent tracks
 * the choice and is kept across saved instance state. onSubmit checks that all three values are
 * non-empty before finishing with result code 1 and the values as extras.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UnitUtil;

import java.util.List;

public class OrderAddInvoiceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView imgBack;
    private TextView tvNotice;
    private EditText etInvoiceHead, etInvoiceNo;
    private Button btnSubmit;
    private RadioGroup rgInvoiceContent;

    /**
     * Text of the chosen radio button. An empty value means nothing is chosen, and onSubmit
     * rejects it.
     */
    private String invoiceContent = "";

    private void initListener() {

        imgBack.setOnClickListener(this);
        tvNotice.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void initView() {

        tvNotice = (TextView) findViewById(R.id.orderAddInvoice_tvNotice);
        etInvoiceHead = (EditText) findViewById(R.id.orderAddInvoice_etInvoiceHead);
        etInvoiceNo = (EditText) findViewById(R.id.orderAddInvoice_etInvoiceNo);
        btnSubmit = (Button) findViewById(R.id.orderAddInvoice_btnSubmit);
        rgInvoiceContent = (RadioGroup) findViewById(R.id.orderAddInvoice_rgInvoiceContent);
        imgBack = (ImageView) findViewById(R.id.orderAddInvoice_imgBack);

        // Children from the layout are removed so that the group holds only the rows loadInvoice
        // adds.
        rgInvoiceContent.removeAllViews();
    }

    private void loadInvoice(String strInvoiceList) {

        // The extra is parsed as a list of strings, each becoming one option. An empty list leaves
        // invoiceContent empty, so submitting is blocked.
        List<String> invoiceList = JsonUtil.getList(strInvoiceList);

        for (int i = 0; i < invoiceList.size(); i++) {

            View item = View.inflate(this, R.layout.layout_invoice_item, null);

            RadioButton radioBtnItem = (RadioButton) item.findViewById(R.id.invoiceItem_radioBtnItem);
            // Ids run from 1 to n in list order; a three-item list gives ids 1, 2 and 3.
            radioBtnItem.setId(i + 1);
            int px = UnitUtil.dp2px(this, 30);
            radioBtnItem.setHeight(px);
            radioBtnItem.setText(invoiceList.get(i));

            // The first option becomes the default both as the stored value and as the checked
            // button.
            if (i == 0) {
                invoiceContent = invoiceList.get(i);
            }

            if (i == 0) {
                radioBtnItem.setChecked(true);
            }

            // Each button's own listener records its text, because the choice is read from
            // invoiceContent rather than from the group's checked id.
            radioBtnItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invoiceContent = ((RadioButton)v).getText().toString();
                }
            });

            rgInvoiceContent.addView(item);

            // A 1 dp separator follows every option, including the last.
            View vline = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UnitUtil.dp2px(this, 1));
            vline.setBackgroundColor(Color.parseColor("#EEEEEE"));
            vline.setLayoutParams(params);
            rgInvoiceContent.addView(vline);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_add_invoice);

        Intent intent = getIntent();
        if (!intent.hasExtra("data")) {
            Toast.makeText(this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initView();
        initListener();
        loadInvoice(intent.getStringExtra("data"));
        // Restoring after loadInvoice lets the saved choice replace the first-option default.
        // Which radio button is checked is not changed here.
        if (savedInstanceState != null) {
            invoiceContent = savedInstanceState.getString("invoiceContent", invoiceContent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("invoiceContent", invoiceContent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.orderAddInvoice_tvNotice:              //发票须知
                Intent intent = new Intent();
                intent.setClass(this, WebviewActivity.class).putExtra("url", Global.urlHost + "mobile/index.php?r=article/index/invoicenotes&article_id=62");
                startActivity(intent);
                break;
            case R.id.orderAddInvoice_btnSubmit:
                onSubmit();
                break;
            case R.id.orderAddInvoice_imgBack :
                finish();
                break;
        }
    }

    private void onSubmit() {

        // The checks run in order: content, then header, then taxpayer number. The first empty
        // value shows its toast and stops the submit.
        if (invoiceContent.equals("")) {
            Toast.makeText(this, "请选择发票内容!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (etInvoiceHead.getText().toString().equals("")) {
            Toast.makeText(this, "请输入发票抬头", Toast.LENGTH_SHORT).show();
            return;
        }

        if (etInvoiceNo.getText().toString().equals("")) {
            Toast.makeText(this, "请输入填写纳税人识别号", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent invoice = new Intent();
        invoice.putExtra("invoiceContent", invoiceContent);
        invoice.putExtra("invoiceHead", etInvoiceHead.getText().toString());
        invoice.putExtra("invoiceNo", etInvoiceNo.getText().toString());
        // The caller receives result code 1 with the extras invoiceContent, invoiceHead and
        // invoiceNo. Leaving through the back icon finishes without this class setting a result.
        setResult(1, invoice);
        finish();
    }
}
