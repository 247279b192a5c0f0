/**
 * The text of each main menu entry, by the id that MainCanvas.menuItems holds.
 */
class MenuLabels {
    static String labelFor(int id) {
        switch (id) {
        case 0:
            return "开始游戏";
        case 1:
            return "继续游戏";
        case 2:
            return "帮助";
        case 3:
            return "设置";
        case 4:
            return "关于";
        default:
            return "退出";
        }
    }
}
