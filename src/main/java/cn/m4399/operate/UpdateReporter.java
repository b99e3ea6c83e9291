package cn.m4399.operate;

/**
 * Reports the steps of an upgrade: a download or install inside the game, an upgrade through the
 * game box (0 from its dialog, 1 from the game box button, 2 as the fallback of the external
 * dialog) or through the web page.
 */
public class UpdateReporter {

    public static void reportInsideDownload() {
        report("upgrade.inside_download", -1);
    }

    public static void reportInsideInstall() {
        report("upgrade.inside_install", -1);
    }

    public static void reportYxhUpdate(int from) {
        report("upgrade.game_box", from);
    }

    public static void reportWapUpdate() {
        report("upgrade.wap", -1);
    }

    private static void report(String action, int from) {
        ErrorReportBuilder report = new ErrorReportBuilder().withAction(action);
        if (from >= 0) {
            report.put("from", from);
        }
        report.send();
    }
}
