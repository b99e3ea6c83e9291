package cn.m4399.operate.component;

import app.ui.AbsActivity;

/**
 * The activity that hosts the SDK's pages: AbsActivity shows the entry fragment named in its intent.
 */
public class OperateActivity extends AbsActivity {
}
