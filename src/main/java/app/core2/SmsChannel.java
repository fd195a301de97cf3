package app.core2;

/**
 * Page navigation, plus the current dialog as an SmsMessage.
 */
public interface SmsChannel
{
	void goBack();

	SmsMessage currentDialog();

	void openPage(String url);

	void openPageWithTitle(String url, String title);
}
