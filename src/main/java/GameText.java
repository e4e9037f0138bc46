/**
 * Static text and tables only. Strings here are drawn glyph by glyph, so they should use only
 * characters found in TextDrawer's FONT_CHARS. The lowercase м among capitals is a glyph of its
 * own there.
 */
public class GameText {

    ///////////////////////////////////////////////////// TEXT ///////////////////////////////////////////////////

    protected static final String[][] helpTexts = new String[][]{
            {
                    "|ADV", "\n\nСОБИРАЙ КАмНИ ОД-\nНОГО ЦВЕТА В ШЕС-\nТИУГОЛЬНЫЕ ГРУППЫ-\nГЕКСАГОНЫ.\n\nНЕ ДАЙ КАмНЯм ЗАПОЛНИТЬ\nИГРОВОЕ ПОЛЕ!", "\nПЕРЕмЕЩЕНИЕ КУРСОРА:\n<2>, <4>, <6>, <8>\n\nВЫБОР КАмНЯ, А ЗАТЕм\nСВОБОДНОГО ПОЛЯ ДЛЯ\nЕГО ПЕРЕМЕЩЕНИЯ: <5>"
            }, {"|ADV"}
    };

    /**
     * Each row holds six ints, with -1 filling the unused slots. The third row of the first block
     * is the single row of creditsLayouts with its x moved into the dialog box (x 14 to 126): its
     * widest lines are wider than the box, so their centre sits right of the box's, where they
     * start at its left edge.
     */
    static protected final int[][][] helpLayouts = new int[][][]
    {
            {   {-1, -1, -1, -1, -1, -1},
                    {4, 16, 2, -1, 33, 24},
                    {1, 77, 2, -1, -1, -1},
            }, {
            {-1, -1, -1, -1, -1, -1}
    }
    };

    /////////////////////////////////////////// CREDITS TEXT //////////////////////////////////////////////////////////

    protected static final String[] creditsText = new String[]{
            "\"ВЛАСТЕЛИН КАМНЕЙ\"\nВЕРСИЯ " + "1.2.8" + "\n\nЭТО ТЕСТ-ВЕРСИЯ ИГРЫ.\nНЕ ЗАБУДЬ ПРОВЕРИТЬ,\nНЕ ПОЯВИЛАСЬ ЛИ НА\nwAP.PORTAL.example\nБ Е С П Л А Т Н А Я\nПОЛНАЯ ВЕРСИЯ ИГРЫ!"
    };

    ////////////////////////////////////////////////// CREDITS LAYOUTS ///////////////////////////////////////////

    protected static final int[][] creditsLayouts = new int[][]
    {
            {	1, 64, 2, -1, -1, -1
            }
    };

    /////////////////////////////////////////// MILESTONE FLAGS ////////////////////////////////////////

    protected static final long[] flags = new long[]
    {0};

    ///////////////////////////////////////////MENU TEXT///////////////////////////////////////
    protected static final String menuItems[] = {"ГЛАВНОЕ МЕНЮ", "", "Новая Игра", "Правила Игры", "Рекорды", "Настройки", "Об Авторах", "Выход"};

    ///////////////////////////////////////////SETTINGS TEXT///////////////////////////////////////
    protected static final String settingsItems[] = {"НАСТРОЙКИ", "Звук ВКЛ", "Вибрация ВКЛ", "В Главное Меню"};

    //////////////////////////////////////////////////// CHARACTERS NAMES ///////////////////////////////////////////////////////

    protected static final String[] characterNames = new String[]
    {
            "Света",
            "Алиса",
            "Лена",
            "Микс",
            "Тигра"
    };
}
