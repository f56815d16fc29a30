// 好友（IM）资料：登录时把资料版本发给服务端，换了账号就丢掉上一个账号的资料。
public final class ImMenu {
    // 服务端以 <cache imver> 下发的资料版本，没有时为 "0"
    public String version;

    public ImMenu() {
        version = MainCanvas.getCacheValue("imver");
        if (version == null) {
            version = "0";
        }
    }

    /**
     * The user argument is not read: the cached version is removed, so the replacement ImMenu
     * starts again from "0".
     */
    public static void resetUser(String user) {
        MainCanvas.removeCacheEntry("imver");
        MainCanvas.menuScreen.imMenu = new ImMenu();
    }
}
