/*
 * STAND-IN for the Alipay SDK's AFSetAli (not served by any registry): the resource ids that the pay
 * screens hand to the Alipay SDK, kept as given.
 */
package com.alipay.android.app.lib;

public class AFSetAli {
    private static final AFSetAli sInstance = new AFSetAli();
    private int string_confirm_title, string_ensure, string_cancel, string_processing, string_download,
            string_cancelInstallTips, string_cancelInstallAlipayTips, string_download_fail, string_redo,
            string_install_msp, string_install_alipay, layout_pay_main, layout_alert_dialog, style_alert_dialog,
            image_title, image_title_background, id_mainView, id_webView, id_btn_refresh, id_left_button,
            id_right_button, id_dialog_split_v, id_dialog_title, id_dialog_message, id_dialog_divider,
            id_dialog_content_view, id_dialog_button_group;

    public static AFSetAli getInstance() {
        return sInstance;
    }

    public void setString_confirm_title(int id) { string_confirm_title = id; }
    public void setString_ensure(int id) { string_ensure = id; }
    public void setString_cancel(int id) { string_cancel = id; }
    public void setString_processing(int id) { string_processing = id; }
    public void setString_download(int id) { string_download = id; }
    public void setString_cancelInstallTips(int id) { string_cancelInstallTips = id; }
    public void setString_cancelInstallAlipayTips(int id) { string_cancelInstallAlipayTips = id; }
    public void setString_download_fail(int id) { string_download_fail = id; }
    public void setString_redo(int id) { string_redo = id; }
    public void setString_install_msp(int id) { string_install_msp = id; }
    public void setString_install_alipay(int id) { string_install_alipay = id; }
    public void setLayout_pay_main(int id) { layout_pay_main = id; }
    public void setLayout_alert_dialog(int id) { layout_alert_dialog = id; }
    public void setStyle_alert_dialog(int id) { style_alert_dialog = id; }
    public void setImage_title(int id) { image_title = id; }
    public void setImage_title_background(int id) { image_title_background = id; }
    public void setId_mainView(int id) { id_mainView = id; }
    public void setId_webView(int id) { id_webView = id; }
    public void setId_btn_refresh(int id) { id_btn_refresh = id; }
    public void setId_left_button(int id) { id_left_button = id; }
    public void setId_right_button(int id) { id_right_button = id; }
    public void setId_dialog_split_v(int id) { id_dialog_split_v = id; }
    public void setId_dialog_title(int id) { id_dialog_title = id; }
    public void setId_dialog_message(int id) { id_dialog_message = id; }
    public void setId_dialog_divider(int id) { id_dialog_divider = id; }
    public void setId_dialog_content_view(int id) { id_dialog_content_view = id; }
    public void setId_dialog_button_group(int id) { id_dialog_button_group = id; }
}
