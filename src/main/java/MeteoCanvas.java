/*
 * Full-screen MIDP canvas for a small weather and exchange-rate viewer. It shows a timed splash, a
 * main menu of saved cities plus fixed rate entries, a city picker stored in the record store
 * "meteo", a three-option load dialog, and table, temperature and rate-chart screens. The integer
 * screenState decides what paint draws and how keyPressed reacts. The method run serves two
 * threads: the constructor's thread plays the splash and then loads the images and the menu, while
 * startLoad sets screenState to 1 before starting a second thread, so that run downloads a report
 * over HTTP, splits it into rows with parseRows and switches to a result screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Navigation state, the parsed report and the images are fields that paint, keyPressed and both
 * worker threads read and write; the worker threads change screenState and call repaint rather
 * than drawing themselves.
 */
public final class MeteoCanvas extends Canvas implements Runnable {
    
    /**
     * Read once in the constructor, after setFullScreenMode; every layout computes its positions
     * from these two values.
     */
    private int screenWidth, screenHeight;
    
    private int splashStep; // Шаг анимации заставки.

    /**
     * Selects the weather icon set: 2 draws from compactIcons, any other value from
     * conditionIcons; run sets it per report before loading.
     */
    private int layoutStyle = 1;   
    
    /**
     * menuIndex is the selected entry's absolute index in menuLabels. itemIndex is the cursor's
     * absolute index in the city list and, while the load dialog is open, the chosen option (0 to
     * 2, where 2 is cancel). cityPageStart is the first city shown on the page.
     */
    private int menuIndex, itemIndex, cityPageStart;

    /**
     * Set by paint once the last splash frame is drawn; run's splash loop keeps stepping until it
     * sees this flag.
     */
    private boolean splashDone;
    /**
     * True after a successful download, so the dialog's cancel goes back to the result screen
     * instead of the menu; goBack clears it.
     */
    private boolean dataLoaded = false;
    
    /**
     * menuPageStart is the menuLabels index in the first visible row and menuCursorRow the
     * highlighted row within the page; keyPressed keeps their sum equal to menuIndex while
     * rowsPerPage stays the same.
     */
    private int menuPageStart, menuCursorRow;

    /**
     * Raised once per connection stage (up to 4) and once per parsed row; paint turns it into the
     * progress bar width.
     */
    private int loadStep; // Шаг анимации загрузки.
    private int bodySize; // Размер ответа в байтах.
    private int recordCount; // Количество записей в ответе сервера.
    
    /**
     * Current screen: 0 menu, 1 download progress, 2 report table, 3 city picker, 4 load dialog, 5
     * picture shown while the city files are read, 6 temperature chart, 7 rate chart. run also
     * reads it on entry to choose its task.
     */
    private int screenState;
    private int selectedColumn; // Номер выбранной колонки.
    private int maxColumn; // Индекс последней колонки.
    /**
     * run sets it back to 0 after a first-option load, so today's rates end on screen 2, while
     * second-option rate loads keep 1 or 2 and end on screen 7.
     */
    private int reportType;    // 0 - прогноз, 1 - валюты, 2 - драгметаллы
    
    /**
     * rowsPerPage is written by drawListPage and by the table screen's paint, so the list handling
     * in keyPressed uses whatever the last paint computed.
     */
    private int visibleRow, rowsPerPage; // Номер выделенной строки, сколько всего вмещается на экран.
        
    /**
     * conditionIcons first holds the splash frames loaded by the constructor; loadImages later
     * overwrites them with the weather icons.
     */
    private Image[] conditionIcons;
    private Image[] compactIcons;
    private Image[] buttonIcons;
    private Image[] miniIcons;
    private Image[] thermoIcons;
    
    /**
     * Markers beside menu rows: typeOneMark for code "1", typeTwoMark for codes "2" and "3",
     * plainMark for every other entry.
     */
    private Image plainMark;
    /**
     * Picker-only images: loadCityLists loads them and releaseImages drops them when the picker
     * closes.
     */
    private Image checkOffImage;
    private Image checkOnImage;
    private Image headerIcon;
    private Image loadingImage;
    private Image typeOneMark;
    private Image typeTwoMark;
    
    private Thread animThread; // Поток анимации заставки.
    private Thread loadThread; // Поток загрузки данных.
    
    /**
     * Indexed by field number minus 2 on the forecast layout, so field 2 (day temperature) gets
     * the first suffix and field 4 (pressure) the third.
     */
    private final String[] unitSuffixes = {" днем", " ночью", " мм.рт.ст.", " м/с", " %", "", ""};
    /**
     * Indexed the same way on the centred layout used when maxColumn is neither 4 nor 2; field 2
     * gets the empty first prefix.
     */
    private final String[] labelPrefixes = {"", "Дата: ", "Курс ЦБ РФ: ", "Абс. изменение: ", "Отн. изменение: "};
    
    /**
     * run casts it to Meteo to show error alerts, so it must be an instance of that MIDlet class.
     */
    private MIDlet midlet = null;
    private String responseBody = null;
    private FontRenderer smallFont;
    private FontRenderer font;

    /**
     * Parsed report: element c is the String[] of column c, whose field 0 is the column title;
     * parseRows fills it and every result screen reads it.
     */
    private Vector rows = null;
    /**
     * City picker data, parallel by index: names from /pp1.txt, codes from /pp2.txt, params from
     * /pp3.txt, and cityEnabled holding 1 for a ticked city and 0 otherwise.
     */
    private Vector cityNames = null;
    private Vector cityCodes = null;
    private Vector cityParams = null; 
    private int[] cityEnabled = null;
    
    /**
     * Main menu data: labels and codes have the same length, with the saved cities first and the
     * three fixed entries from loadMenu after them; menuParams holds entries for the saved cities
     * only.
     */
    private Vector menuLabels = null;
    /**
     * Names read from the record store by loadCityLists; markSavedCities uses them and then sets
     * this to null.
     */
    private Vector savedNames = null;
    private Vector menuCodes = null;
    private Vector menuParams = null;
    
    private Command backCommand;
    
    /**
     * Set by readLine when the stream ends and checked by the do-while loops in loadCityLists.
     */
    private boolean endOfFile = false; // Флаг, указатель на конец файла.
    
    /**
     * Kept in fields so the IOException handler in run can close whatever was already opened.
     */
    private HttpConnection connection;
    private InputStream responseStream;
    private RecordStore recordStore;
    
    /**
     * Lookup table for decodeByte: the character at position b - 128 stands for byte b, for b of
     * 128 or more.
     */
    private String charMap = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014?\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\r\u0454\u00bb\u0458\u0405\u0455\u0457\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
    
    // Градиент для фона заголовка.
    public int[] gradientRed = {200, 196, 192, 184, 176, 167, 158, 151, 143, 136, 129, 120, 111, 101, 91, 81, 79};
    /**
     * The three gradient arrays are read at the same index; the header loops use entries 0 to 14,
     * each for two lines.
     */
    public int[] gradientGreen = {224, 222, 220, 215, 210, 205, 201, 197, 193, 189, 185, 180, 175, 170, 165, 159, 158};
    public int[] gradientBlue = {250, 250, 250, 249, 249, 249, 248, 248, 248, 248, 248, 247, 247, 247, 247, 247, 247};
    
    /**
     * Loads the splash frames and menu markers, starts the splash thread, and creates the fonts
     * and the report and menu vectors; that thread loads the remaining images and the menu
     * contents later.
     */
    public MeteoCanvas(MIDlet midlet) {

        // Full screen mode is set before getWidth and getHeight are read, so the stored size
        // covers the whole display.
        setFullScreenMode(true);
        
        // Leaves screenState at 0, so the thread started below takes run's splash branch instead
        // of the download branch.
        resetState();
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        this.midlet = midlet;
        
        loadStep = 0;
        
        splashDone = false;
        
        // Sizes match loadImages: nine condition icons, 18 compact icons (charToIconIndex returns
        // at most 17), six buttons, and seven mini icons and thermometer parts.
        conditionIcons = new Image[9];
        compactIcons = new Image[18];
        buttonIcons = new Image[6];
        miniIcons = new Image[7];
        thermoIcons = new Image[7];
    
        reportType = 0;
        
        try {
            // Fills slots 0 to 6, one frame for each splash step from 0 to 6; a missing file ends
            // the loop at that point and leaves the later slots null.
            for (int i = 0; i < 7; i++) {
                conditionIcons[i] = Image.createImage("/1" + (i + 1) + ".png");
            }
            
            plainMark = Image.createImage("/i1.png");
            typeOneMark = Image.createImage("/i2.png");
            typeTwoMark = Image.createImage("/i3.png");
        } catch (IOException e) {}
        
        splashStep = 0;
        
        // screenState is 0 when run starts here, so this thread plays the splash and then loads
        // the remaining images and the menu.
        animThread = new Thread(this);
        animThread.start();
        
        smallFont = new FontRenderer(0, 0, screenWidth, screenHeight, 1);
        font = new FontRenderer(0, 0, screenWidth, screenHeight, 3);
        
        // rows and the menu vectors are created once and cleared before reuse; the city vectors
        // are created again by each loadCityLists.
        rows = new Vector();
        menuLabels = new Vector();
        menuCodes = new Vector();
        menuParams = new Vector();
        backCommand = new Command("Назад", Command.BACK, 1);
    }
    
    /**
     * Returns to the first menu entry and clears the city list position; loadThread is only
     * dropped as a reference, and a running thread keeps running.
     */
    private void resetState() {
        menuCursorRow = 0;
        visibleRow = 0;
        screenState = 0;
        menuPageStart = 0;
        menuIndex = itemIndex = cityPageStart = 0;
        loadThread = null;
    }


  
    /**
     * Draws only the current screen: the splash until splashDone is set, then the branch chosen by
     * screenState.
     */
    public final void paint(Graphics g) {
        
        if (!splashDone) {
            
            if (splashStep < 6) // Первые кадры заставки - на белом фоне.
            g.setColor(0xffffff);
            else g.setColor(0xf0f8f8);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // splashStep is the frame index, so steps 0 to 6 use the seven frames the constructor
            // loaded.
            g.drawImage(conditionIcons[splashStep], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            
            // Frame 6 ends the splash; run's loop then sees the flag and goes on to loadImages and
            // loadMenu.
            if (splashStep == 6) splashDone = true;
            
        } else {
            if(screenState == 0) drawListPage(g, menuLabels, "Список городов", 14, menuPageStart, menuCursorRow, 4);
            else if(screenState == 1) { // Анимация при загрузке.
                
                int width = 0;
                
                g.setColor(0xddedff);
                g.fillRect(1, screenHeight - 30, screenWidth - 2, 29);
                g.setColor(0x82c0ff);
                // Until the record count is known the bar grows by a tenth per stage: on a
                // 176-pixel screen each step adds 174 / 10 = 17 pixels, so stage 3 shows 51.
                width = (screenWidth - 2) / 10 * loadStep;
                
                if (recordCount != 0) { // В зависимости от заданного числа записей процесс нарастает.
                    // Once the '#' records are counted, the first three tenths stay and each
                    // parsed row adds an equal share of the rest. At 176 pixels with 5 records
                    // that is 51 + (174 - 51) / 5 = 51 + 24 per row, and the bar is full once
                    // loadStep - 3 reaches recordCount.
                    width = (screenWidth - 2) / 10 * 3 + ((screenWidth - 2) - (screenWidth - 2) / 10 * 3) / recordCount * (loadStep - 3);
                    if (recordCount <= loadStep - 3) width = screenWidth - 2;
                }
                
                g.fillRect(1, screenHeight - 21, width, 20);
                g.setColor(0x2d85e4);
                g.drawRect(0, screenHeight - 22, screenWidth - 1, 21);
                g.drawRect(1, screenHeight - 23, screenWidth - 3, 21);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 2);
                
                // Stage 4 is reached only after the body is read, so from then on bodySize holds
                // its final length.
                if (loadStep > 3) // После проверки соединения
                    font.drawString(g, "Загружено " + bodySize + " байт", (screenWidth - this.font.stringWidth("Загружено " + bodySize + " байт")) / 2, screenHeight - 19);
                else font.drawString(g, "Загрузка", (screenWidth - this.font.stringWidth("Загрузка")) / 2, screenHeight - 19);
                  
            } else if (screenState == 2) { // Экран прогноза.
                
                int lineIndex = 0;
                int x = 0;
                
                // Overwrites the value drawListPage left; it is recomputed only when a list is
                // painted again.
                rowsPerPage = screenHeight / 13;
                
                g.setColor(0xddedff);
                g.fillRect(0, 0, screenWidth, screenHeight);        
                // A 30-line header band: the colour changes on every even i, so gradient entries 0
                // to 14 each cover two lines.
                for (int i = 0; i < 30; i++) {
                    if (i /2.0 == Math.ceil(i /2.0)) {
                        g.setColor(gradientRed[lineIndex], gradientGreen[lineIndex], gradientBlue[lineIndex]);
                        lineIndex++;
                    }
                    g.drawLine(1, 1 + i, screenWidth - 2, 1 + i);
                }
                
                // The title is the selected menu entry, which for rate reports is the fixed rates
                // label.
                x = (screenWidth - this.font.stringWidth((String)menuLabels.elementAt(menuIndex))) / 2;
                font.drawString(g, (String)menuLabels.elementAt(menuIndex), x, 8);
                
                // The maxColumn + 1 tabs share the width equally: five forecast columns on 176
                // pixels give 35 each.
                int columnWidth = screenWidth / (maxColumn + 1);
                int tabTop      = 30; // Вертикальные размеры прямоугольника заголовка колонки.
                int tabHeight   = 19;
                int textTop     = 34; // Начало текста в прямоугольнике.
                int rowSpan     = 11; // Сдвиг строк по вертикали.
                int rowHeight   = 24;
                
                for (int i = 0; i < maxColumn + 1; i++) { // Заголовки колонки.
                    if (i == selectedColumn) // Активируем выбранную колонку.
                        g.setColor(0x66b3ff);
                    else g.setColor(0xadd5ff);
                    
                    // Each tab is filled from its left edge to the right border; drawn left to
                    // right, later tabs cover the overlap, so each tab shows columnWidth pixels
                    // except the last, which runs to the border.
                    g.fillRect(columnWidth * i, tabTop, screenWidth - columnWidth * i - 1, tabHeight);
                    g.setColor(0x2d85e4);
                    g.drawRect(columnWidth * i, tabTop, screenWidth - columnWidth * i - 1, tabHeight);
                    font.drawString(g, ((String[])rows.elementAt(i))[0], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[0])) / 2, textTop);
                }
                
                g.setColor(0x2d85e4);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 2);
                
                int fieldCount = ((String[])rows.elementAt(selectedColumn)).length; // Количество элементов массива - где хранится иконка (1), температура днем (2), ночью (3) и давление (4), скорость ветра(5) и влажность(6).
                // unitSuffixes and miniIcons are indexed by i - 2 and hold seven entries, so the
                // forecast layout handles fields up to 8; labelPrefixes holds five, so the centred
                // layout handles fields up to 6.
                for (int i = 0; i < fieldCount; i++) {
                    if (i == 0) continue; // Пропускаем заголовок колонки.
                    
                    if (i == 1) { // Иконка с изображением условий погоды.
                        // The icon comes from the second character of field 1: for "x3" that is
                        // '3', which charToIconIndex turns into index 2.
                        int icon = charToIconIndex(((String[])rows.elementAt(selectedColumn))[i].charAt(1));
                        
                        int centerX;
                        
                        // Forecast layouts (maxColumn 4 or 2) place the icon at x 62 next to the
                        // thermometer; rate reports centre it.
                        if (maxColumn == 4 || maxColumn == 2) centerX=62; // Слева, рядом с термометром.
                        else centerX = screenWidth / 2; // Рисуем в центре экрана.
                        
                        if (layoutStyle == 2) g.drawImage(compactIcons[icon], centerX, 46 + 26 * i + rowSpan, Graphics.HCENTER | Graphics.VCENTER);
                        else g.drawImage(conditionIcons[icon], centerX, 45 + 26 * i + rowSpan, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        int x2;
                        
                        if( maxColumn == 4 || maxColumn == 2){                            
                            // Value and unit are written at x 41 and the matching mini icon at x
                            // 17; for field 2 the text y is 56 + 24 * 2 + 11 = 115.
                            font.drawString(g, ((String[])rows.elementAt(selectedColumn))[i] + unitSuffixes[i - 2], 41, 56 + rowHeight * i + rowSpan);
                            g.drawImage(miniIcons[i - 2], 17, 56 + rowHeight * i + 18, Graphics.LEFT | Graphics.VCENTER ); // Маленькие иконки, характеризующие погоду.
                        }
                        else{                            
                            // Label and value are centred together as one string, with the label
                            // taken from labelPrefixes[i - 2].
                            x2 = (screenWidth - font.stringWidth(labelPrefixes[i - 2] + ((String[])rows.elementAt(selectedColumn))[i])) / 2;                            
                            font.drawString(g, labelPrefixes[i - 2] + ((String[])rows.elementAt(selectedColumn))[i], x2, 56 + rowHeight * i + rowSpan);
                        }
                        
                        // A separator under each field, 18 pixels below its text position.
                        g.drawLine(0, 74 + rowHeight * i + rowSpan, screenWidth, 74 + rowHeight * i + rowSpan);
                    }
                }
                
                // Only forecast layouts get the thermometer: thermoIcons 6 and 5 are its fixed top
                // and bottom, and the middle picture depends on the temperature band.
                if(maxColumn == 4 || maxColumn == 2){ // Термометр.
                    
                    int temp, image, val;

                    g.drawImage(thermoIcons[6], 167, 61, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(thermoIcons[5], 167, 215, Graphics.TOP | Graphics.LEFT);

                    // Field 2 is the day temperature; replacing '+' with '0' turns "+15" into
                    // "015", which parseInt reads as 15, while "-5" passes unchanged.
                    temp = Integer.parseInt(((String[])rows.elementAt(selectedColumn))[2].replace('+', '0')); // Шкала термометра.              
                    
                    // Each band gives a scale picture and a base value val: 15 is above 11, so
                    // image 0 and base 0; -25 is above -35 but not above -20, so image 1 and base
                    // -35.
                    if(temp > 34){
                        image = 4;
                        val = 30;
                    }else if(temp > 11){
                        image = 0;
                        val = 0;
                    }else if(temp > -20){
                        image = 2;
                        val = -20;
                    }else if(temp > -35){
                        image = 1;
                        val = -35;
                    }else{
                        image = 3;
                        val = -65;
                    }
                    
                    g.drawImage(thermoIcons[image], 167, 90, Graphics.TOP | Graphics.LEFT);

                    // The column rises three pixels per degree above the band base, minus one: 15
                    // with base 0 gives 44, so the lines run from y 202 up to 158; -25 with base
                    // -35 gives 29.
                    image = (temp - val) * 3 - 1; // Рассчитываем высоту шкалы, в зависимости от температуры.
                    
                    // Five one-pixel lines at x 193 to 197 form a shaded column, darkest at the
                    // outer pair and lightest at x 195.
                    g.setColor(0xf64f00); // Заполняем.
                    g.drawLine(193, 202, 193, 202 - image);
                    g.drawLine(197, 202, 197, 202 - image);
                    g.setColor(0xf9854f);
                    g.drawLine(194, 202, 194, 202 - image);
                    g.drawLine(196, 202, 196, 202 - image);
                    g.setColor(0xfbbb9d);
                    g.drawLine(195, 202, 195, 202 - image);               
                }
                
                // Five-column forecasts show button 5 at x 2 and button 2 at x 172, matching the
                // left soft key that opens the dialog only when maxColumn is 4; other tables show
                // button 2 only.
                if (maxColumn == 4)
                drawBottomButtons(g, 5, 2, 172, 2);
                else
                drawBottomButtons(g, 2, 172, 0, 0);
                
            } else if(screenState == 3) drawListPage(g, cityNames, "Выберите города", 13, cityPageStart, visibleRow, 0);
            else if(screenState == 4) { // Меню выбора загрузки.
                // The dialog is drawn without clearing the screen, so it sits on top of the
                // previous frame; its labels depend on reportType, and the third option is always
                // cancel.
                if(reportType == 0)
                drawDialog(g, "Прогноз от:", "Gismeteo", "Метеоновости", "Отмена");
                else if (reportType == 1)
                drawDialog(g, "Курсы валют:", "Сегодня", "Динамика", "Отмена"); 
                else 
                drawDialog(g, "Курсы ДМ:", "Сегодня", "Динамика", "Отмена");
            } else if(screenState == 5) g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER); // Заставка на время загрузки списков городов.
            else if(screenState == 6) drawTemperatureBars(g);
            else if(screenState == 7) {
                // Screen 7 is reached only after a second-option rate load, which leaves
                // reportType at 1 or 2.
                if(reportType == 1) drawRateChart(g, "Динамика валют");
                else drawRateChart(g, "Динамика драгметаллов");
            }
        }
    }
    
    /**
     * Plots the selected column's values against day numbers from column 4: values are scaled so
     * the maximum sits at y 100 and the minimum 70 pixels lower, over a six-line scale with
     * trimmed labels.
     */
    private void drawRateChart(Graphics g, String title){ 
        
        String[] currencyUnit = new String[4]; // Единицы валют.
        currencyUnit[0] = "1 доллар / руб";
        currencyUnit[1] = "1 евро / руб";
        currencyUnit[2] = "1 фунт стерлингов / руб";
        currencyUnit[3] = "100 японских иен / руб";
        
        String[] metalUnit = new String[4]; // Единицы металлов.
        metalUnit[0] = "1г золота / руб";
        metalUnit[1] = "1г серебра / руб";
        metalUnit[2] = "1г платины / руб";
        metalUnit[3] = "1г палладия / руб";

        // Scale labels are divided by this: 10 when the range is below 200, otherwise 1.
        double valuePoint = 1; // Делитель для подписей шкалы.
        int colorIndex = 0;
        int x = 0, i = 0;
        int columnWidth = screenWidth / (maxColumn + 1);
                
        int lineshift = 11;
      
        g.setColor(0xddedff);
        g.fillRect(0, 0, screenWidth, screenHeight);    
        
        for (i = 0; i < 30; i++) {
            if(i / 2.0 == Math.ceil(i / 2.0) ){ // Цвет меняется через строку.
                g.setColor(gradientRed[colorIndex], gradientGreen[colorIndex], gradientBlue[colorIndex]);
                colorIndex++;
            }
            g.drawLine(1, 1 + i, screenWidth - 2, 1 + i);
        }
        
        x = (screenWidth - this.font.stringWidth(title)) / 2;
        font.drawString(g, title, x, 8);

        int tabTop = 30;
        int tabHeight = 19;
        int textTop = 34;
        // row is the field count of the selected column. Field 0 is the title, so only row - 1
        // values are plotted; the last slot of rateY stays 0 and is never drawn.
        int row = ((String[])rows.elementAt(selectedColumn)).length;
        
        // The step leaves 25 pixels on the left for scale labels. Point i lines up with the grid
        // line at 30 + xStep * (i + 1).
        int xStep = (screenWidth - 25) / row;
        
        int[] rateY = new int[row];
        int[] dayLabels = new int[row];
        
        // Fields 1 to row - 1 are parsed as integers into slots 0 to row - 2; a field that is not
        // a plain integer makes parseInt throw.
        for (i = 1; i < row; i++) {
            rateY[i - 1] = Integer.parseInt(((String[])rows.elementAt(selectedColumn))[i]);
            // Day numbers always come from column 4, whatever column is selected, so every chart
            // shares the same x labels.
            dayLabels[i - 1] = Integer.parseInt(((String[])rows.elementAt(4))[i]);
        }
        // Extremes are taken over the row - 1 parsed values only, leaving out the unused last
        // slot.
        int max = rateY[0], min = rateY[0];
        for (i = 1; i < row - 1; i++) {
            if(rateY[i] > max) max = rateY[i];
            if(rateY[i] < min) min = rateY[i];
        }
        
        // With max 7500 and min 7360 this is 140 / 70 = 2.0 units per pixel, so the plot spans 70
        // pixels.
        double point = (max - min) / 70.0; // Значение на один пиксел.
        
        int valueLine;
        // A range under 200 uses grid steps of 10 units and labels divided by 10; a wider range
        // uses steps of 100 and undivided labels.
        if(max - min < 200){
            valueLine = 10;
            valuePoint = 10.0;
        } else valueLine = 100;
              
        // The scale reaches one step past each extreme: min 7360 gives minLine 735 and max 7500
        // gives maxLine 751, in steps of 10.
        int minLine = min / valueLine - 1;
        int maxLine = max / valueLine + 1;
        
        // Converts each value to a screen y: the maximum lands at 100 and, in the example, the
        // minimum at 100 + 140 / 2.0 = 170.
        for(i = 0; i < row; i++) // Курс в пикселах.
            rateY[i] = (int)(100 + (max - rateY[i]) / point);
        
        // Five equal intervals span minLine to maxLine: (751 - 735) * 10 / 5 = 32 units in the
        // example.
        double lineStep = (maxLine - minLine) * valueLine / 5.0;
            
        for (i = 0; i < maxColumn + 1; i++) { // Заголовки колонки.
            if(i == selectedColumn) // Активируем текущую колонку.
                g.setColor(0x66b3ff);
            else g.setColor(0xadd5ff);

            g.fillRect(columnWidth * i, tabTop, screenWidth - columnWidth * i - 1, tabHeight);
            g.setColor(0x2d85e4);
            g.drawRect(columnWidth * i, tabTop, screenWidth - columnWidth * i - 1, tabHeight);
            font.drawString(g, ((String[])rows.elementAt(i))[0], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[0])) / 2, textTop);
        }
        
        // selectedColumn runs from 0 to maxColumn, which is 3 for chart loads, so it matches the
        // four unit strings.
        if(reportType == 1)
        smallFont.drawString(g, currencyUnit[selectedColumn], (screenWidth - smallFont.stringWidth(currencyUnit[selectedColumn])) / 2, 61);
        else smallFont.drawString(g, metalUnit[selectedColumn], (screenWidth - smallFont.stringWidth(metalUnit[selectedColumn])) / 2, 61); 
                
        g.setColor(0x2d85e4);
        
        // Day labels and vertical lines sit at x 30 + xStep * i, the same x as the points; each
        // line runs from the top scale line down to the bottom one, 106 to 186 in the example.
        for(i = 1; i < row; i++){
            smallFont.drawString(g, String.valueOf(dayLabels[i - 1]), 27 + xStep * i, (int)(100 + (max - maxLine * valueLine) / point) - 12 + lineshift);
            g.drawLine(30 + xStep * i, (int)(100 + (max - maxLine * valueLine) / point) + lineshift, 30 + xStep * i, (int)(100 + (max - maxLine * valueLine + (int)lineStep * 5) / point) + lineshift);
        }
        
        for (i = 0; i < 6; i++) {
            // valY is the grid value's offset from max, -10 + 32 * i in the example, which gives y
            // 100 + valY / 2.0 + 11 = 106, 122 and so on up to 186.
            int valY = max - maxLine * valueLine + (int)lineStep * i;
            g.drawLine(0, (int)(100 + valY / point) + lineshift, screenWidth, (int)(100 + valY / point) + lineshift);
            
            // The label is maxLine minus i intervals, counted in grid steps and divided by
            // valuePoint: (751 - 3.2 * i) / 10, so 75.1 on the top line.
            StringBuffer buf = new StringBuffer(String.valueOf((maxLine - lineStep * i / (valueLine * 1.0)) / valuePoint));
            if(reportType == 1){
                // For currencies the first four characters are kept and a point is inserted after
                // the second.
                buf.delete(4, buf.length());
                buf.insert(2, ".");
                smallFont.drawString(g, buf.toString(), 4, (int)(100 + valY / point) - 10 + lineshift);
                
            } else {
                // For metals the text is cut two digits after the point only when it is more than
                // five characters past it: "74.7799" has dot 2 and length 7, and 7 - 5 is not
                // above 2, so it stays; "74.77999" becomes "74.77".
                int dot = buf.toString().indexOf(".");
                if(buf.length() - 5 > dot) buf.delete(dot + 3, buf.length()); // Бросаем все, что справа после двух знаков.
                smallFont.drawString(g, buf.toString(), 4, (int)(100 + valY / point) - 10 + lineshift);
            }
        }
        
        g.setColor(0xff0000); // Вывод результатов.       
        // Each value gets a 6-pixel red dot at its grid x, and each dot is joined to the next one
        // except after the last.
        for(i = 0; i < row - 1; i++){
            g.fillArc(30 + xStep * ( i + 1 )-3, rateY[i]-3+lineshift,6,6,0,360); // Красная точка.
            if(i < row - 2) g.drawLine(30 + xStep *( i + 1 ), rateY[i]+lineshift, 30 + xStep *( i + 2 ), rateY[i + 1]+lineshift);
        }
        
        g.setColor(0x2d85e4);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 2);
        
        smallFont.drawString(g, "За год см. на forecast.example", ( screenWidth - smallFont.stringWidth("За год см. на forecast.example")) / 2,  screenHeight - 55);  
        drawBottomButtons(g,2, 172, 0, 0); // Обрамление. 
}
    
    /**
     * Maps a report's icon character to an image index: '1' to '9' give 0 to 8, '0' gives 9, the
     * listed letters give 10 to 17, and any other character falls back to 0. The highest index,
     * 17, fits the 18 compactIcons slots.
     */
    private static int charToIconIndex(char ch) {
            return ch == '1' ? 0 :
                   ch == '2' ? 1 :
                   ch == '3' ? 2 :
                   ch == '4' ? 3 :
                   ch == '5' ? 4 :
                   ch == '6' ? 5 :
                   ch == '7' ? 6 :
                   ch == '8' ? 7 :
                   ch == '9' ? 8 :
                   ch == '0' ? 9 :
                   ch == '\u0431' ? 11 :
                   ch == 'a' ? 10 :
                   ch == '\u0434' ? 13 :
                   ch == 'c' ? 12 :
                   ch == 'e' ? 14 :
                   ch == '\u0444' ? 15 :
                   ch == '\u0433' ? 16 :
                   ch == 'o' ? 17 : 0;
    }
    
    /**
     * Plots the day and night temperatures of all columns as two joined lines, red for day and
     * blue for night, eight pixels per degree below the highest day temperature.
     */
    private void drawTemperatureBars(Graphics g) {
        
        // Six slots cover maxColumn up to 5; this screen is opened only from forecasts with
        // maxColumn 4 or 2.
        int[] dayY = {0, 0, 0, 0, 0, 0};
        int[] nightY = {0, 0, 0, 0, 0, 0};

        int colorIndex = 0;
        int x = 0, i = 0;
        
        g.setColor(0xddedff);
        g.fillRect(0, 0, screenWidth, screenHeight);    
        
        for( i = 0; i < 30; i++ ){
            if (i /2.0 == Math.ceil(i /2.0) ){
                g.setColor( gradientRed[colorIndex], gradientGreen[colorIndex], gradientBlue[colorIndex]);
                colorIndex++;
            }
            
            g.drawLine(1, 1 + i, screenWidth - 2, 1 + i);
        }
        
        x = (screenWidth - this.font.stringWidth((String)menuLabels.elementAt(menuIndex))) / 2;
        font.drawString(g, (String)menuLabels.elementAt(menuIndex), x, 8);
        
        int columnWidth = screenWidth / (maxColumn + 1);
        int tabTop = 30;
        int tabHeight = 19;
        int textTop = 34;
        int valueTop = 130;
        
        g.setColor(0xadd5ff);
        for (i = 0; i < maxColumn + 1; i++) {
            g.fillRect(columnWidth * i, tabTop, screenWidth - columnWidth * i - 1, tabHeight);

            // Fields 2 and 3 are the day and night temperatures, parsed after '+' is replaced with
            // '0'.
            dayY[i] = Integer.parseInt(((String[])rows.elementAt(i))[2].replace('+','0'));
            nightY[i] = Integer.parseInt(((String[])rows.elementAt(i))[3].replace('+', '0'));
        }

        // Ищем максимальную дневную температуру.
        int max = dayY[0];
        for (i = 1; i < maxColumn + 1; i++)
            if(dayY[i] > max) max = dayY[i];

        // The highest day temperature lands at y 130: with max 20, a day value of 15 gives 130 + 5
        // * 8 = 170 and a night value of 8 gives 226.
        for (i = 0; i < maxColumn + 1; i++) { // Температура в пикселах.
            dayY[i] = valueTop + (max - dayY[i]) * 8;
            nightY[i] = valueTop + (max - nightY[i]) * 8;
        }
        
        // Moves every point, line and label 11 pixels down.
        int itemOffset = 11;
        
        g.setColor(0x2d85e4);
        
        for (i = 0; i < maxColumn + 1; i++) {            
            g.drawRect(columnWidth * i, tabTop, screenWidth - columnWidth * i - 1, tabHeight);
            font.drawString(g, ((String[])rows.elementAt(i))[0], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[0])) / 2, textTop);
            // Column dividers run from the tab row to the bottom of the screen.
            g.drawLine(columnWidth * i, tabTop, columnWidth * i, screenHeight);
            
            int icon = charToIconIndex(((String[])rows.elementAt(i))[1].charAt(1));
            if (layoutStyle == 2) g.drawImage(compactIcons[icon], columnWidth * i + columnWidth / 2, 83, Graphics.HCENTER | Graphics.VCENTER);
            else  g.drawImage(conditionIcons[icon], columnWidth * i + columnWidth / 2, 82, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xff0000);
        g.setStrokeStyle(Graphics.SOLID);
        
        for (i = 0; i < maxColumn + 1; i++) {
            g.fillArc(columnWidth * i + columnWidth / 2-5, dayY[i] - 5 + itemOffset, 10, 10, 0, 360);
            // Each dot is joined to the next column's dot; the last column, i == maxColumn, has no
            // next dot.
            if(i < maxColumn) g.drawLine(columnWidth * i + columnWidth / 2, dayY[i] + itemOffset, columnWidth * ( i + 1) +columnWidth /2, dayY[i + 1] + itemOffset);
            
            // Labels go on the outer sides of each pair: when the day point is higher on screen
            // (smaller y) its label sits 20 above it and the night label 10 below its own point,
            // so the two do not overlap.
            if ( dayY[i] < nightY[i])
                font.drawString(g, ((String[])rows.elementAt(i))[2], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[2])) / 2, dayY[i] - 20 + itemOffset );
            else
                font.drawString(g, ((String[])rows.elementAt(i))[2], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[2])) / 2, dayY[i] + 10 + itemOffset );
        }
        
        g.setColor(0x0000ff);
        for (i = 0; i < maxColumn + 1; i++) {
            g.fillArc(columnWidth * i + columnWidth /2-3, nightY[i]-3 + itemOffset, 6, 6, 0, 360);
            if(i < maxColumn) g.drawLine(columnWidth * i + columnWidth /2, nightY[i] + itemOffset, columnWidth * (i + 1) +columnWidth /2, nightY[i + 1] + itemOffset);
            
            if(dayY[i] < nightY[i])
            font.drawString(g, ((String[])rows.elementAt(i))[3], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[3])) / 2, nightY[i] + 10 + itemOffset);
            else
            font.drawString(g, ((String[])rows.elementAt(i))[3], 1 + columnWidth * i + (columnWidth - this.font.stringWidth(((String[])rows.elementAt(i))[3])) / 2, nightY[i] - 20 + itemOffset);
        }

        g.setColor(0x2d85e4);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 2);
        
        drawBottomButtons(g, 2, 172, 0, 0);

}
    
    /**
     * Draws a list page with a highlight bar, used for both the main menu (screen 0) and the city
     * picker (screen 3); it also sets rowsPerPage, which keyPressed uses for scrolling.
     */
    private void drawListPage(Graphics g, Vector labels, String title, int itemHeight, int pageStart, int cursorRow, int headerSize) { // headerSize - сдвиг под заголовком.
        // Row height: 14 + 8 = 22 pixels for the menu and 13 + 8 = 21 for the city picker.
        int rowHeight = itemHeight + 8;

        int[] gray = {133, 137, 140, 144, 147, 151, 154, 158, 162, 165, 169, 172, 176, 179, 183, 187, 190, 194, 197};
        int colorIndex = 18;
        
        // On a 220-pixel screen the menu gets (220 - 30) / 22 = 8, minus 1, so 7 rows.
        rowsPerPage = (screenHeight - 30) / rowHeight - 1; // Определяем число вмещающихся записей на экран.
        
        // A short list shows all its entries, so size - rowsPerPage is 0 in keyPressed and the
        // page start stays at 0.
        if (rowsPerPage > labels.size()) rowsPerPage = labels.size();
        
        g.setColor(0xddedff);
        g.fillRect(0, 0, screenWidth, screenHeight);    
        
        // The 19 lines fade from gray[18] to gray[0], with blue kept at 255. cursorRow is the row
        // within the visible page, not the list index.
        for (int i = 0; i < 19; i++) { // Подсветка выделенной строки.
            g.setColor(gray[colorIndex], gray[colorIndex], 255);
            colorIndex--;
            
            // The bar starts at x 21, right of the row markers, at y 30 + rowHeight * cursorRow +
            // headerSize: menu row 2 begins at 30 + 44 + 4 = 78.
            g.drawLine(21, 30 + rowHeight * cursorRow + headerSize + i, screenWidth - 2, 30 + rowHeight * cursorRow + headerSize + i);
        }
        
        g.setColor(0x2d85e4);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 2);
        
        int x = (screenWidth - this.font.stringWidth(title)) / 2; // Подготовка к центровке текста.

        font.drawString(g, title, x, 8);
        g.setColor(0x2d85e4);
        
        // The title rule is at y 25 for the city picker (headerSize 0) and at y 30 for the menu.
        if(headerSize == 0) g.drawLine(0, 25, screenWidth, 25);
        else g.drawLine(0, 30, screenWidth, 30);
        
        // Only the city picker shows headerIcon, which loadCityLists loads.
        if(screenState == 3) g.drawImage(headerIcon, screenWidth - 25, 22, Graphics.LEFT | Graphics.BOTTOM);

        String itemString;
        int rectTop = 11;

        // pageStart is the first list index on the page, so i + 1 - pageStart is 1 for the first
        // visible row.
        for (int i = pageStart; i < rowsPerPage + pageStart; i++) {
            // Stops at the end of the list when the last page is not full.
            if ( i >= labels.size() ) break;
            
            // Menu rows get a marker chosen by code, and the entry with code "2" also gets a rule
            // above it, separating the rate entries from the rest.
            if (screenState == 0) {
                itemString = (String)menuCodes.elementAt(i);
                
                if(itemString == "1") g.drawImage(typeOneMark, 5, 17 + rowHeight * (i + 1 - pageStart) + rectTop, Graphics.LEFT | Graphics.BOTTOM);
                else if(itemString != "2" && itemString != "3") g.drawImage(plainMark, 5, 17 + rowHeight * (i + 1 - pageStart) + rectTop, Graphics.LEFT | Graphics.BOTTOM);
                else g.drawImage(typeTwoMark, 5, 17 + rowHeight * (i + 1 - pageStart) + rectTop, Graphics.LEFT | Graphics.BOTTOM);
                
                if(itemString == "2") g.drawLine(0, rowHeight * (i + 1 - pageStart) - 1 + rectTop, screenWidth, rowHeight * (i + 1 - pageStart) - 1 + rectTop); 
            } else {
                // Picker rows show the tick state of cityEnabled at the same absolute index.
                if(cityEnabled[i] == 0) g.drawImage(checkOffImage, 5, 15 + rowHeight * (i + 1 - pageStart) + rectTop, Graphics.LEFT | Graphics.BOTTOM);
                else g.drawImage(checkOnImage, 5, 15 + rowHeight * (i + 1 - pageStart) + rectTop, Graphics.LEFT | Graphics.BOTTOM);
            }
            
            // City names are drawn with smallFont and menu entries with the regular font, both at
            // x 24.
            if(headerSize == 0) smallFont.drawString(g, (String)labels.elementAt(i), 24, 3 + rowHeight * (i + 1 - pageStart) + rectTop);
            else font.drawString(g, (String)labels.elementAt(i), 24, 3 + rowHeight * (i + 1 - pageStart) + rectTop);
        }
        
        // The picker shows button 4 at x 2 and button 2 at x 172; the menu shows only button 3 at
        // x 2, besides the centred one.
        if(screenState == 3) drawBottomButtons(g, 4, 2, 172, 2); // Устанавливаем кнопки на экране
        else drawBottomButtons(g, 3, 2, 0, 0);
        
        if(screenState == 0) smallFont.drawString(g, "forecast.example", ( screenWidth- 49 ) / 2,  screenHeight - 45);
    }
    
    /**
     * buttonIcons[0] is always centred. The icon at index icon goes at x. A second icon, index
     * secondIcon at x = secondX, is drawn only when secondX > 0.
     */
    private void drawBottomButtons(Graphics g, int icon, int x, int secondX, int secondIcon) {
        g.drawImage(buttonIcons[0], screenWidth / 2, screenHeight - 14, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(buttonIcons[icon], x, screenHeight - 14, Graphics.VCENTER | Graphics.LEFT);
        
        if(secondX > 0) g.drawImage(buttonIcons[secondIcon], secondX, screenHeight - 14, Graphics.VCENTER | Graphics.LEFT);
    }
    
    /**
     * Draws a 122-pixel-wide box near the middle of the screen: a heading, then three options 16
     * pixels apart, with the row given by visibleRow (0 to 2) highlighted.
     */
    private void drawDialog(Graphics g, String itemOne, String itemTwo, String itemThree, String itemFour) {        
        
        int windowWidth = 122;

        g.setColor(0xffffff);
        g.fillRect(screenWidth / 2 - 64, screenHeight / 2 - 30 - 13, windowWidth, 73);
        g.setColor(0x800040);
        g.drawLine(screenWidth / 2 - 62, screenHeight / 2 - 28 - 13 + 20, screenWidth / 2 - 62 + 118, screenHeight / 2 - 28 - 13 + 20);
        g.drawRect(screenWidth / 2 - 62, screenHeight / 2 - 28 - 13, 118, 71);
        
        g.setColor(0xb0b0ff);
        
        // Highlight for option visibleRow: on a 220-pixel screen rows 0, 1 and 2 start at y 91,
        // 107 and 123.
        g.fillRect(screenWidth / 2 - 60, screenHeight / 2 - 28 + 9 + 16 * visibleRow, 115, 16);

        font.drawString(g, itemOne, screenWidth / 2 - 58, screenHeight / 2 - 28 - 10);
        font.drawString(g, itemTwo, screenWidth / 2 - 58, screenHeight / 2 - 28 + 10);
        font.drawString(g, itemThree, screenWidth / 2 - 58, screenHeight / 2 - 28 + 6 + 20);
        font.drawString(g, itemFour, screenWidth / 2 - 58, screenHeight / 2 - 28 + 9 + 33);
    }
    
    /**
     * Shared by both worker threads: screenState 1 on entry means a report download, anything else
     * the start-up splash; startLoad relies on this by setting screenState before it starts the
     * thread.
     */
    public final void run() {
        
        if (screenState == 1) {  // проходим проверку соединения, если надо то выводим ошибку
            // Reset for each download; selectedColumn 0 opens the result screen on its first
            // column.
            loadStep = 0;
            bodySize = 0;
            selectedColumn = 0;
            String connectUrl;
            // Dialog option 0 (itemIndex 0) picks the first set of endpoints and option 1 the
            // second; each choice sets maxColumn, which parseRows and every result screen rely on,
            // so it has to be set before parsing.
            if( itemIndex == 0) { // Первый пункт меню загрузки.
                
                if (reportType == 0) {
                    // Forecast: the selected entry's code from /pp2.txt is sent as param1, and
                    // five columns are expected.
                    connectUrl = "http://forecast.example/bol/weather1.php?param1=" + menuCodes.elementAt(menuIndex);
                    maxColumn = 4;
                    layoutStyle = 1;
                } else if (reportType == 1) {
                    // Today's currency rates have six columns; today's metal rates below have
                    // four.
                    connectUrl = "http://forecast.example/bol/val.php";
                    maxColumn = 5;
                    layoutStyle = 2;
                } else if (reportType == 2) {
                    connectUrl = "http://forecast.example/bol/val12.php";
                    maxColumn = 3;
                    layoutStyle = 2;
                } else {
                    connectUrl = "http://forecast.example/bol/weather.php?param1=" + menuCodes.elementAt(menuIndex);
                    maxColumn = 2;
                }
                // After a first-option load reportType becomes 0, so the result goes to the table
                // screen (2) even for rates.
                reportType = 0;
            } else {
                if (reportType == 0) {
                    // The second forecast source gets the entry's value from /pp3.txt instead of
                    // its code.
                    connectUrl = "http://forecast.example/bol/weather2.php?param1=" + menuParams.elementAt(menuIndex);
                    maxColumn = 4;
                    layoutStyle = 2;
                } else if (reportType == 1) {
                    // Rate history has four columns and keeps reportType, which sends the result
                    // to the chart screen (7).
                    connectUrl = "http://forecast.example/bol/valdin.txt";
                    maxColumn = 3;
                } else if (reportType == 2) {
                    connectUrl = "http://forecast.example/bol/valdin2.txt";
                    maxColumn = 3;
                } else {
                    connectUrl = "http://forecast.example/bol/weather2.php?param1=" + menuParams.elementAt(menuIndex);
                    maxColumn = 4;
                }
            }
            // The dialog cursor is reset so the next dialog opens on option 0.
            itemIndex = 0;
            visibleRow = 0;
            
            try {
                // Opened read-only with the timeouts flag set; each finished stage raises loadStep
                // and repaints the progress bar.
                connection = (HttpConnection) Connector.open(connectUrl, Connector.READ, true);
                loadStep++;
                repaint();
                
                connection.setRequestMethod(HttpConnection.GET ); 
                
                connection.setRequestProperty("Accept", "application/x-obml, image/png, image/jpeg");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("User-Agent", "Opera mini (MIDP-1.0; J2ME)");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "text/plain");
                
                loadStep++;
                repaint();
                
                // getResponseCode sends the request; only HTTP 200 leads to reading the body.
                int respCode = connection.getResponseCode();
                
                if (respCode == HttpConnection.HTTP_OK) { // Если все хорошо - загружаем файл.
                    loadStep++;
                    repaint();
                    
                    try {
                        Thread.sleep(100);
                    } catch ( InterruptedException ie ) {}
                    
                    // The body is read one byte at a time until -1, each byte becoming one char;
                    // transliterate later turns the listed Latin and symbol characters into
                    // Cyrillic.
                    responseStream = connection.openInputStream();
                    
                    int ch;
                    StringBuffer b = new StringBuffer();
                    
                    while ((ch = responseStream.read()) != -1)
                        b.append( (char) ch );
                    
                    responseStream.close();
                    responseBody = b.toString();
                    
                    // Закрываем коннект.
                    connection.close();
                    
                    // bodySize counts characters, which equals the byte count since each byte
                    // became one char.
                    bodySize = responseBody.length();
                    loadStep++;
                    repaint();
                    
                    // Counting '#' separators before parsing tells paint how many rows to expect,
                    // so the bar can advance per row.
                    char[] array = responseBody.toCharArray();
                    for (int i = 0; i < array.length; i++)
                        if(array[i] == '#') recordCount++;
                    
                    // Must run after maxColumn is set above, since maxColumn decides whether
                    // column titles are turned into currency and metal names.
                    parseRows(responseBody); // Вызываем парсер.

                    try { Thread.sleep(100); } catch ( InterruptedException ie ) {}
                        
                    if (reportType == 0) screenState = 2; 
                    else screenState = 7;
                    
                    repaint();
                    // Marks the data as shown so that the dialog's cancel comes back here;
                    // recordCount is cleared for the next download.
                    dataLoaded = true;
                    recordCount = 0;
                    loadStep = 0;
                } else {
                    // Закрываем коннект.
                    connection.close();
                    // On a reply other than 200 the connection is closed, an alert is shown
                    // through the MIDlet, and resetState puts the app back on the menu.
                    connection = null;
                    ((Meteo)midlet).showAlert("Сервер не отвечает");
                    resetState();
                }
            } catch ( IOException ioe ) {
                // Закрываем поток и коннект, оставшиеся открытыми после ошибки.
                try {
                    if (responseStream != null) responseStream.close();
                    if (connection != null) connection.close();
                } catch ( IOException e ) {}
                // Errors while closing are ignored; the alert and resetState then return to the
                // menu, as after a bad reply.
                connection = null;
                ((Meteo)midlet).showAlert("Сервер не отвечает 2");
                resetState();
            }
            
            // The reference is cleared, and the return keeps this thread out of the splash code
            // below.
            loadThread = null;
            return;
        }
        // Splash path: a new frame every 150 ms for steps 1 to 4, then every second, until paint
        // sets splashDone after frame 6.
        while (!splashDone) { // Заставка.
            splashStep++;
            
            repaint();
            
            try {
                    if (splashStep < 5) Thread.sleep(150);
                    else Thread.sleep(1000);
            } catch ( InterruptedException ie ) {}
        }
        // The full icon sets and the saved menu load only after the splash, and loadImages
        // replaces the splash frames in conditionIcons.
        loadImages();
        loadMenu();
        try { Thread.sleep(100); } catch ( InterruptedException ie ) {}
        
        repaint();
    }
    
    /**
     * Loads the icon sets from numbered resource files; an IOException stops at the missing file
     * and leaves the later slots unchanged.
     */
    private void loadImages() {
        try {
            
            // The weather icons overwrite the seven splash frames and fill slots 7 and 8 as well.
            for (int i = 0; i < 9; i++)
                conditionIcons[i] = Image.createImage("/" + (i + 1) + ".png");
            
            for (int i = 0; i < 18; i++)
                compactIcons[i] = Image.createImage("/m" + i + ".png");
            
            for (int i = 0; i < 6; i++)
                buttonIcons[i] = Image.createImage("/t" + (i + 1) + ".png");
            
            for (int i = 0; i < 7; i++) {
                miniIcons[i] = Image.createImage("/ic" + i + ".png");
                thermoIcons[i] = Image.createImage("/th" + (i + 1) + ".png");
            }
        } catch ( IOException ioe ){}
    }
    
    /**
     * The negative codes are device keys, as noted on each case.
     */
    public final void keyPressed(int keyCode) {
        
        // Main menu: up and down move through menuLabels with wrap-around, keeping menuPageStart
        // and menuCursorRow in step with menuIndex.
        if (screenState == 0) {
            switch (keyCode) {
                case -2: // down
                case KEY_NUM8:
                    menuIndex++;
                    if (menuIndex > menuLabels.size() - 1) // Перепрыгиваем на первый пункт списка, если выбран последний.
                        menuIndex = 0;

                    // With 10 entries and 7 rows, pressing down on row 6 moves the page start up
                    // to 3; on the last entry, with the page start at 3, both go back to 0 as
                    // menuIndex wraps to 0.
                    if ( menuCursorRow == rowsPerPage - 1)
                        if ( menuPageStart == menuLabels.size() - rowsPerPage ) {
                            menuPageStart = menuCursorRow = 0;
                        } else
                            menuPageStart++;
                    else menuCursorRow++;
                    break;

                case -1: // up
                case KEY_NUM2:
                    menuIndex--;
                    if (menuIndex < 0) // Перепрыгиваем на последний пункт списка, если выбран первый.
                        menuIndex = menuLabels.size() - 1;

                    // Up mirrors this: from entry 0 the page start jumps to 3 and the cursor to
                    // row 6, showing entry 9.
                    if ( menuCursorRow == 0)
                        if ( menuPageStart == 0 ) {
                            menuPageStart = menuLabels.size() - rowsPerPage;
                            menuCursorRow = rowsPerPage - 1;
                        } else
                            menuPageStart--;
                    else menuCursorRow--;
                    break;

                // The fixed entries from loadMenu carry codes "1", "2" and "3": "1" opens the city
                // picker, "2" and "3" open the dialog for currency or metal rates, and any other
                // entry opens the forecast dialog.
                case -5: // middle
                case KEY_NUM5:
                    if( ( (String)menuCodes.elementAt(menuIndex) ) == "1") loadCityLists();
                    else if( ( (String)menuCodes.elementAt(menuIndex) ) == "2") { itemIndex = 0; reportType = 1; screenState = 4; }
                    else if( ( (String)menuCodes.elementAt(menuIndex) ) == "3") { itemIndex = 0; reportType = 2; screenState = 4; }
                    else { itemIndex = 0; reportType = 0; screenState = 4; }
                    break;
                // The left soft key does the same as the middle key, through handleSelect.
                case -6: // left
                    handleSelect();
            }  
        } else
            if (screenState == 2) {
                // Report table: the navigation keys cycle selectedColumn from 0 to maxColumn with
                // wrap-around.
                switch (keyCode) {
                    case -7: // back
                        goBack();
                        break;

                    case -4: // right
                    case -5: // middle
                    case KEY_NUM6:
                    case -2: // down
                    case KEY_NUM8:
                        selectedColumn++;
                        if (selectedColumn > maxColumn) selectedColumn = 0;
                        break;

                    case -3: // left
                    case KEY_NUM4:
                    case -1: // up
                    case KEY_NUM2:
                        selectedColumn--;
                        if (selectedColumn < 0) selectedColumn = maxColumn;
                        break;

                    // From the table the dialog opens only for five-column forecasts.
                    case -6: // left
                        if(maxColumn == 4) handleSelect();
                        break;
                        
                    case KEY_NUM0: // График температур только для прогноза погоды.
                        if (maxColumn == 4 || maxColumn == 2) { screenState = 6; removeCommand(backCommand); }
                        break;
                }
            }
            else if (screenState == 3) {
                // City picker: middle toggles the city under the cursor, left and right move a
                // page of rowsPerPage, up and down move one row.
                switch (keyCode) {
                    case -7: // back
                        goBack();
                        break;

                    case -6: // left
                        handleSelect();
                        break;

                    case -5: // middle
                    case KEY_NUM5:
                    // Toggles the flag at the absolute index itemIndex, not at the visible row.
                    if (cityEnabled[itemIndex] == 0) cityEnabled[itemIndex] = 1;
                    else cityEnabled[itemIndex] = 0;
                    break;

                    case -4: // right
                    case KEY_NUM6:
                    // Paging moves itemIndex and cityPageStart by one page; reaching the last
                    // full page puts both at its start and resets visibleRow to 0.
                    itemIndex += rowsPerPage;
                    
                    cityPageStart += rowsPerPage;

                    // With 50 cities and 8 rows the pages start at 0, 8 and so on up to 40; the
                    // next press gives 48, which is at least 42, so the page start and cursor both
                    // go to 42 and the cursor to the top row.
                    if (cityPageStart >= cityNames.size() - rowsPerPage) {
                        cityPageStart = itemIndex = cityNames.size() - rowsPerPage;
                        visibleRow = 0;
                    }
                    break;

                    case -3: // left
                    case KEY_NUM4:
                    // Paging back keeps the cursor row; going below the start, for example page
                    // start 5 minus 8 rows, sets the page start, row and index to 0.
                    itemIndex -= rowsPerPage;
                    
                    if (itemIndex < 0) itemIndex = 0;
                    cityPageStart -= rowsPerPage;
                    
                    if (cityPageStart < 0) {
                        cityPageStart = visibleRow = itemIndex = 0;
                    }
                    break;

                    case -2: // down
                    case KEY_NUM8:
                    itemIndex++;
                    // Down stops at the last city; on the bottom row the page scrolls until it
                    // starts at size - rowsPerPage, after which the cursor row stays where it is.
                    if (itemIndex > cityNames.size() - 1) itemIndex = cityNames.size() - 1;
                    if ( visibleRow == rowsPerPage - 1)
                    if ( cityPageStart == cityNames.size() - rowsPerPage ) cityPageStart = cityNames.size() - rowsPerPage;
                    else
                    cityPageStart++;
                else
                    visibleRow++;
                    break;

                    case -1: // up
                    case KEY_NUM2:
                    itemIndex--;
                    // Up stops at city 0; on the top row the page scrolls back until it starts at
                    // 0.
                    if (itemIndex < 0) itemIndex = 0;
                    if (visibleRow == 0)
                    if (cityPageStart == 0) cityPageStart = 0;
                    else
                    cityPageStart--;
                else
                    visibleRow--;
                    break;
                }
            }
        
            else if (screenState == 4) { // Меню-диалог выбора загрузки.             
                // Load dialog: up and down move itemIndex and visibleRow together over options 0
                // to 2 with wrap-around, and middle confirms.
                switch (keyCode) {        
                    case -6: // left
                        // The soft key acts only before any data is loaded, so handleSelect's
                        // cancel going to the menu matches what the middle key does.
                        if( !dataLoaded ) handleSelect();
                        break;
                    
                    case -5: // middle
                    case KEY_NUM5:
                    if (itemIndex == 2) { itemIndex = visibleRow = 0; screenState = dataLoaded ? 2: 0; }  // Если выбрано "отмена": возвращаемся к прогнозу или в главное меню.                    
                    else startLoad(); // Запускаем загрузку.
                    break;
                
                    case -2: // down
                    case KEY_NUM8:
                    itemIndex++;
                    if (itemIndex > 2) itemIndex = 0;
                    visibleRow++;
                    if (visibleRow > 2) visibleRow = 0;
                    break;
                    
                    case -1: // up
                    case KEY_NUM2:
                    itemIndex--;
                    if (itemIndex < 0) itemIndex = 2;
                    visibleRow--;
                    if (visibleRow < 0) visibleRow = 2;
                    break;
                }
            } else if (screenState == 6) {
                // The temperature chart responds only to back, which returns to the table.
                switch (keyCode) {
                    case -7: // back
                        goBack();
                        break;
                }
            } else if (screenState == 7) {
                // Rate chart: back, or cycling through columns as on the table screen.
                switch (keyCode) {
                    case -7: // back
                        goBack();
                        break;
                    case -4: // right
                    case -5: // middle
                    case KEY_NUM6:
                    case -2: // down
                    case KEY_NUM8:
                        selectedColumn++;
                        if (selectedColumn > maxColumn) selectedColumn = 0;
                        break;

                    case -3: // left
                    case KEY_NUM4:
                    case -1: // up
                    case KEY_NUM2:
                        selectedColumn--;
                        if (selectedColumn < 0) selectedColumn = maxColumn;
                        break;
                }
            }
            
            // Every key press repaints, including keys that no branch handles.
            repaint();
    }
    
    /**
     * Sets screenState to 1 before starting the thread so that run takes the download branch; the
     * first repaint shows the empty progress screen.
     */
    private void startLoad() {
        screenState = 1;
        repaint();
        loadThread = new Thread(this);
        loadThread.start();
    }
  
    /**
     * Splits the transliterated body into rows at each '#' and each row into fields at each '|',
     * storing each row as a String[] in rows.
     */
    private void parseRows(String table) {
        repaint();
        
        // Old rows are removed so a new report never mixes with the previous one.
        if (!rows.isEmpty()) rows.removeAllElements();
        
        // The whole body is transliterated first; '#' and '|' are not in its table, so they still
        // split it afterwards.
        String currentTableLine = transliterate(table); // Переводим латинскую запись в кириллицу.
        
        StringBuffer body = new StringBuffer("");
        StringBuffer bodyLine = new StringBuffer("");
        int entryLength = 0;
        int ds = 0; // Разделительный символ в виде #.
        int cr = 0; // Разделительный символ в виде |.
        
        // For example, "T|x3|+15|+8|#A|..." first gives the row "T|x3|+15|+8|".
        while ((ds = currentTableLine.indexOf("#")) != -1) { // Делим полученный текст по символу #.
            bodyLine.append(currentTableLine.substring(0, ds)); // Выделенная строка без знака #.
            entryLength = 0;
            char[] chars = bodyLine.toString().toCharArray(); // Считаем.
            // The field count is the number of '|', so any text after the last '|' of a row is
            // dropped; the example row gives four fields.
            for (int i = 0; i < chars.length; i++) if(chars[i] == '|') entryLength++;
            
            String[] rowsArray = new String[entryLength]; // entryLength - количество | в строке.
            
            int n = 0;                
            while((cr = bodyLine.toString().indexOf("|")) != -1) { // Идем по полученной строке, пока есть |.
                body.append(bodyLine.toString().substring(0, cr)); // Пишем в body полученную часть строки до |, где cr - позиция |.
                rowsArray[n] = body.toString();
                
                // For rate reports (maxColumn 5 or 3) the first listed digit found in the title
                // becomes a name: "1" gives "U" + "SD" = "USD" and "7" gives "Au"; replace changes
                // every copy of that digit, and these names are not transliterated because that
                // step already ran.
                if((maxColumn == 5 || maxColumn == 3) && n == 0) { // Преобразование названий валют и металлов.
                    
                    char[] nameStarts = {'U', 'E', 'G', 'B', 'U', 'J', 'A', 'A', 'P', 'P'};
                    String[] nameEnds = {"SD", "UR", "BP", "YR", "AH", "PY", "u", "g", "t", "d"};
                    char[] nums = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
                    
                    for(int i = 0; i < nums.length; i++){ // Сравниваем полученные значения с таблицей.
                        if(rowsArray[n].indexOf(nums[i]) != -1 ){ // Если есть искомый символ из таблицы
                            rowsArray[n] = rowsArray[n].replace(nums[i], nameStarts[i]).concat(nameEnds[i]);
                            break;
                        }
                    }
                }
                n++;
                // Removes the field and its '|', so the next indexOf finds the following
                // separator.
                bodyLine.delete(0, cr + 1);
                body.delete(0, body.length());
            }
            rows.addElement(rowsArray); // Добавляем строку таблицы.
            bodyLine.delete(0, bodyLine.length());
            // Moves past the row's '#'; text after the last '#' is never parsed.
            currentTableLine = currentTableLine.substring(ds + 1, currentTableLine.length());
            // Each parsed row moves the progress bar one step.
            loadStep++;
            repaint();
        }

    }
  
    /**
     * Replaces each character found in abc with the character at the same index in aCyr, so 'b'
     * becomes 'б'; every other character, including digits, '+', '-', '#' and '|', is copied
     * unchanged.
     */
    private static String transliterate(String s) { // Переводим латинскую запись в кириллицу.
        
        StringBuffer out = new StringBuffer("");
        
        int inputLength = s.length();
        int found = 0;
        
        char[] abc = {'b', 'v', 'g', 'd', 'z', 'i', 'j', 'k', 'l', 'n', 'm', 'p', 'r', 's', 't', 'u', 'f', 'h', '"', 'y',
                      'B', 'V', 'G', 'D', 'Z', 'I', 'J', 'L', 'N', 'P', 'R', 'S', 'U', 'F', 'H', '@', '$', '%', '^', '&', 'Y', 
                      '*', '~', '=', '\\', '!', '?', '<', '>', '{', '}', '[', ']'};
        
        char[] aCyr = {'б', 'в', 'г', 'д', 'з', 'и', 'й', 'к', 'л', 'н', 'м', 'п', 'р', 'с', 'т', 'у', 'ф', 'х', 'ъ', 'ы',
                       'Б', 'В', 'Г', 'Д', 'З', 'И', 'Й', 'Л', 'Н', 'П', 'Р', 'С', 'У', 'Ф', 'Х', 'Ж', 'Ц', 'Ч', 'Ш', 'Щ', 'Ы', 'Э', 'Ю', 'Я',
                       'ж', 'ц', 'ч', 'ш', 'щ', 'ь', 'Ь', 'ю', 'я'};
        
        // Each input character is checked against abc in order, and the first match wins.
        for (int i = 0; i < inputLength; i++) {
            for (int k = 0; k < abc.length; k++)
                if (s.charAt(i) == abc[k]) {
                    out.append(aCyr[k]);
                    found = 1;
                    break;
                }
        
            if (found == 0) out.append(s.charAt(i));
            found = 0;
        }
        
        return out.toString();
    }
    
    /*  Навигация по меню.  */
    private void goBack() {
        // From the temperature chart, back returns to the table and the data is kept.
        if (screenState == 6) { screenState = 2; return; } // 6 -> 2
        // All other screens return to the menu; the city list position is reset only when no
        // report is loaded.
        if ( !dataLoaded ) itemIndex = cityPageStart = visibleRow = 0;
        screenState = 0;
        dataLoaded = false;
        // Drops the picker images and city vectors; cityEnabled is kept for the next picker visit.
        releaseImages();
    }
    
    /**
     * Runs the left soft key action for the current screen, then forces the repaint to finish with
     * serviceRepaints before returning.
     */
    private void handleSelect() {
        if (screenState == 0) { // Обработка клавиши влево в главном окне.               
            if( ( (String)menuCodes.elementAt(menuIndex) ) == "1") loadCityLists();
            else if( ( (String)menuCodes.elementAt(menuIndex) ) == "2") { itemIndex = 0; reportType = 1; screenState = 4;}
            else if( ( (String)menuCodes.elementAt(menuIndex) ) == "3") { itemIndex = 0; reportType = 2; screenState = 4;}
            else { itemIndex = 0; reportType = 0; screenState = 4;}
        } else if (screenState == 2) { // Обработка клавиши влево при просмотре прогноза
            // Opens the load dialog on option 0 while the table data stays loaded, so the dialog's
            // cancel returns to the table.
            itemIndex = 0;            
            screenState = 4;
        } else if (screenState == 4) { // В случае, если вышло окно выбора типа загрузки.         
            if (itemIndex == 2) { itemIndex = 0; visibleRow = 0; screenState = 0; }  // Если "отмена" возвращаемся.            
            else startLoad();
        } else if (screenState == 3) {
            // The menu position is reset before saving, so the rebuilt menu opens at its first
            // entry.
            resetState();
            saveSelection(); // Сохранение выбранных городов в RMS.
        }
        repaint();
        serviceRepaints();
    }
    
    /**
     * Frees the picker-only images and city vectors; loadCityLists loads them again on the next
     * visit.
     */
    private void releaseImages() {
        checkOffImage = null;
        checkOnImage = null;
        headerIcon = null;
        loadingImage = null;
        
        // The three city vectors are parallel, so they are cleared together.
        if(cityCodes != null) { cityCodes = null; cityParams = null; cityNames = null; }
        
        System.gc(); //run the garbage collector
    }
    
    /**
     * Runs inside keyPressed: shows the loading picture, reads the saved city names from the
     * record store, reads the three bundled city files, marks the saved cities, then switches to
     * the picker.
     */
    private void loadCityLists() { // Загрузка заголовков в режиме выбора городов.
        
        cityCodes = new Vector();
        cityParams = new Vector();
        cityNames = new Vector();
        
        try {
            loadingImage = Image.createImage("/h.png");
            checkOffImage = Image.createImage("/ch2.png");
            checkOnImage = Image.createImage("/ch1.png");
            headerIcon = Image.createImage("/a.png");
        } catch (IOException e) {}
        
        // serviceRepaints makes the loading picture appear before the blocking reads below.
        screenState = 5;
        repaint();
        serviceRepaints();
        
        try {
            // Opening with create set to true gives an empty store the first time; only the first
            // string of each record, the city name, is read here.
            recordStore = RecordStore.openRecordStore("meteo", true);
            
            if(savedNames == null){
                savedNames = new Vector();
            }
            
            if(recordStore.getNumRecords() > 0) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                
                while (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    byte[] data = recordStore.getRecord(recordId);
                    
                    ByteArrayInputStream b = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(b);
                    
                    savedNames.addElement(in.readUTF());
                    
                    in.close();
                    b.close();
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (RecordStoreException rse) {
        } catch (IOException ioe) {}
        
        // Names are decoded through decodeByte (readLine with cy true); codes and params below are
        // read as raw bytes.
        InputStream is = getClass().getResourceAsStream("/pp1.txt");
        DataInputStream dis = new DataInputStream(is);
        
        // The line read when the end is reached is still added, so the last line needs no trailing
        // newline.
        do cityNames.addElement(readLine(dis, true)); while (endOfFile == false);
        
        try { dis.close(); is.close(); } catch (IOException e) {}
        // Needs both cityNames and savedNames filled, which is why it comes between the name file
        // and the other two.
        markSavedCities();
        
        is = getClass().getResourceAsStream("/pp2.txt");
        dis = new DataInputStream(is);
        
        do cityCodes.addElement(readLine(dis, false)); while (endOfFile == false);
        
        try { dis.close(); is.close(); } catch (IOException e) {}
        
        is = getClass().getResourceAsStream("/pp3.txt");
        dis = new DataInputStream(is);       
        
        do cityParams.addElement(readLine(dis, false)); while (endOfFile == false);
        
        try { dis.close(); is.close(); } catch (IOException e) {}
        
        // The picker opens only after all three vectors are filled.
        screenState = 3;
    }
  
    /**
     * Reads one line of up to 100 bytes, including its '\n', decoding through decodeByte when cy
     * is true, and returns it trimmed, which also removes a '\r'; endOfFile is set when the stream
     * ends.
     */
    private String readLine(DataInputStream dis, boolean cy) {
        int i = 0;
        endOfFile = false;
        char[] buffer = new char[100];
        
        if (cy == true) {
            try {
                do buffer[i++] = decodeByte(dis.readUnsignedByte()); 
                while (buffer[i - 1] != '\n');
            } catch (EOFException eofe) {
                    // i was already raised for the failed read, so it is stepped back to leave
                    // that slot out.
                    i--;
                    endOfFile = true;
            } catch (IOException ioe) {
            }
        } else {
            try { do buffer[i++] = (char) dis.readUnsignedByte(); while (buffer[i - 1] != '\n');
            } catch (EOFException eofe) {
                i--;
                endOfFile = true;
            } catch (IOException ioe) {}
        }
        return new String(buffer, 0, i).trim();
    }
    
    private char decodeByte(int src) { // Decoding Windows CP1251 bytes into Unicode characters.
        
        // Bytes 0 to 127 map to the same code; higher bytes index charMap at src - 128.
        if ( src < 128 )
            return (char) src;
        else return charMap.charAt(src - 128);
    }
    
    /**
     * Sets cityEnabled[i] to 1 for each city whose name equals a saved name and to 0 otherwise,
     * then drops savedNames so the next loadCityLists starts a fresh list.
     */
    private void markSavedCities() {
        
        // Allocated once; later visits reuse the array, and the loop below rewrites every slot.
        if( cityEnabled == null ) cityEnabled = new int[cityNames.size()];
        
        int notSaved = 1;
        
        for( int i = 0; i < cityEnabled.length; i++ ) {
            for( int j = 0; j < savedNames.size(); j++)
                if(((String)cityNames.elementAt(i)).equals(savedNames.elementAt(j) ) ) notSaved = 0;
            
            if(notSaved == 1) cityEnabled[i] = 0;
            else cityEnabled[i] = 1;
            notSaved = 1;
        }
        savedNames = null; 
    }
  
    /**
     * Replaces the record store with one record per ticked city, holding its name, code and params
     * as three UTF strings, then rebuilds the menu from it.
     */
    private void saveSelection() {
        
        // Deleting the store first removes all earlier records, so cities that are no longer
        // ticked drop out of the menu.
        try { RecordStore.deleteRecordStore("meteo");
            recordStore = RecordStore.openRecordStore("meteo", true);
            
            for( int i = 0; i < cityEnabled.length; i++ ) {
                
                if( cityEnabled[i] == 1 ) {
                    
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(b);
                    
                    // cityNames, cityCodes and cityParams are parallel by line number. The
                    // three resource files must therefore have the same lines in the same order.
                    out.writeUTF((String)cityNames.elementAt(i));
                    out.writeUTF((String)cityCodes.elementAt(i));
                    out.writeUTF((String)cityParams.elementAt(i));
                    
                    // The write order of name, code and params matches the reads in loadMenu.
                    recordStore.addRecord(b.toByteArray(), 0, b.size());
                    out.close();
                    b.close();
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (RecordStoreException rse) {
        } catch (IOException ioe) {}
        
        // The menu is rebuilt from the new records before the app returns to it.
        loadMenu();
        screenState = 0;
        releaseImages();
    }
    
    /**
     * Rebuilds the menu vectors from the record store and appends the three fixed entries; it runs
     * at start-up and after each save.
     */
    private void loadMenu() {
        
        // Checking menuLabels is enough because the three vectors are filled together.
        if (!menuLabels.isEmpty()) { // Очищаем списки перед повторной загрузкой.
            menuLabels.removeAllElements();
            menuCodes.removeAllElements();
            menuParams.removeAllElements();
        }
        
        try {
            recordStore = RecordStore.openRecordStore("meteo", true);
            
            // Records come in enumeration order, which without a comparator is up to the
            // implementation.
            if(recordStore.getNumRecords() > 0) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                
                while (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    byte[] data = recordStore.getRecord(recordId);
                    ByteArrayInputStream b = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(b);
                    
                    menuLabels.addElement(in.readUTF());
                    menuCodes.addElement(in.readUTF());
                    menuParams.addElement(in.readUTF());
                    
                    in.close();
                    b.close();
                }
            }
            recordStore.closeRecordStore();
        
        } catch (RecordStoreNotOpenException rsnoe) {
         } catch (RecordStoreException rse) {
        } catch (IOException ioe) {}
        
        // The first fixed entry reads "change list" when cities are saved and "add" otherwise; its
        // code "1" opens the picker.
        if( menuLabels.size() > 0 ) menuLabels.addElement("Изменить список");
        else menuLabels.addElement("Добавить");
        menuCodes.addElement("1");
        
        menuLabels.addElement("Курсы валют");
        menuCodes.addElement("2");
        
        menuLabels.addElement("Курсы драгметаллов");
        menuCodes.addElement("3");
    }
}
