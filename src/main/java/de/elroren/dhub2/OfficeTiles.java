/*
 * Reads and writes spreadsheets for eight tile behaviours, four for .xlsx and four for .ods, each
 * wrapped by FileSystemTiles.guarded. readXlsx and readOds turn a whole file into an ordered map
 * from sheet name to rows of plain cell values: Long, BigDecimal, Boolean, LocalDate,
 * LocalDateTime, String, and "" for blanks. info, sheetToList, cell and sheet work only on that
 * map. listToSheet flattens the input list into rows, and writeXlsx or writeOds then replace one
 * sheet in an existing file or create the file. The .ods side loads the zip into memory, edits
 * content.xml as a DOM and rewrites every entry.
 */
package de.elroren.dhub2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Behaviours of the tiles TileRegistry registers in its registerOfficeTiles: .xlsx through Apache
 * POI, .ods as a zip holding content.xml. A sheet is chosen by name or by its number from 1, the
 * first sheet by default; cells are typed NUMBER, DECIMAL, BOOLEAN, DATE, DATETIME or STRING.
 */
final class OfficeTiles {
    /**
     * XML namespace URIs for the OpenDocument office, table and text elements and for Dublin Core
     * metadata. Lookups are namespace-aware, so the prefixes a file uses do not matter.
     */
    private static final String OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
    private static final String TABLE = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
    private static final String TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    /**
     * Media type written to the stored mimetype entry and declared for the root in the manifest.
     */
    private static final String ODS_MIME = "application/vnd.oasis.opendocument.spreadsheet";
    /**
     * Skeleton content.xml with an empty spreadsheet element, used when the target has no
     * content.xml yet. writeOds then adds its table into it.
     */
    private static final String EMPTY_CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content"
            + " xmlns:office=\"" + OFFICE + "\" xmlns:table=\"" + TABLE + "\" xmlns:text=\"" + TEXT + "\""
            + " office:version=\"1.2\"><office:body><office:spreadsheet/></office:body></office:document-content>";
    /**
     * Minimal manifest listing the root and content.xml. It is added only when the archive has
     * none, so an existing manifest is kept unchanged.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
            + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
            + "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"" + ODS_MIME + "\"/>"
            + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>";
    /**
     * Column letters, then row digits, matching the whole string only: "ab12" gives the groups
     * "ab" and "12", while "A1:B2" does not match.
     */
    private static final Pattern CELL = Pattern.compile("([A-Za-z]+)(\\d+)");

    private OfficeTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        // The boolean argument selects the .ods reader and writer instead of the .xlsx ones.
        nodes.put("office.excel-info", FileSystemTiles.guarded(context -> info(context, false)));
        nodes.put("office.excel-sheet-to-list", FileSystemTiles.guarded(context -> sheetToList(context, false)));
        nodes.put("office.excel-cell", FileSystemTiles.guarded(context -> cell(context, false)));
        nodes.put("office.excel-list-to-sheet", FileSystemTiles.guarded(context -> listToSheet(context, false)));
        nodes.put("office.ods-info", FileSystemTiles.guarded(context -> info(context, true)));
        nodes.put("office.ods-sheet-to-list", FileSystemTiles.guarded(context -> sheetToList(context, true)));
        nodes.put("office.ods-cell", FileSystemTiles.guarded(context -> cell(context, true)));
        nodes.put("office.ods-list-to-sheet", FileSystemTiles.guarded(context -> listToSheet(context, true)));
    }

    private static void info(ExecutionContext context, boolean ods) throws Exception {
        Path file = FileSystemTiles.existing(context, "file");
        Map<String, Object> info = new LinkedHashMap<>();
        // The reader first fills info with metadata (title and creator, plus created and modified
        // for .xlsx), and the sheet summary is added after it.
        Map<String, List<List<Object>>> sheets = ods ? readOds(file, info) : readXlsx(file, info);
        List<Object> list = new LinkedList<>();
        for (Map.Entry<String, List<List<Object>>> sheet : sheets.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", CollectionTiles.typed(sheet.getKey()));
            entry.put("rows", CollectionTiles.typed((long) sheet.getValue().size()));
            // Rows can differ in length, so columns is the longest row's length: rows of 3, 5 and
            // 2 cells give 5, and an empty sheet gives 0.
            entry.put("columns", CollectionTiles.typed((long) sheet.getValue().stream().mapToInt(List::size).max().orElse(0)));
            list.add(new TypedValue(ValueType.MAP, entry));
        }
        // These two keys are put last, so they follow the metadata in the map's order.
        info.put("sheetCount", CollectionTiles.typed((long) sheets.size()));
        info.put("sheets", new TypedValue(ValueType.LIST, list));
        FileSystemTiles.output(context, "info", ValueType.MAP, info);
    }

    /**
     * Rows as lists of cells; with a header row, the later rows as maps keyed by its cells.
     */
    private static void sheetToList(ExecutionContext context, boolean ods) throws Exception {
        List<List<Object>> rows = sheet(context, ods);
        TypedValue header = context.getInput("header");
        List<Object> result = new LinkedList<>();
        // The header is used only when the header input holds Boolean.TRUE and the sheet has rows.
        // Otherwise every row, the first included, becomes a list.
        if (header != null && Boolean.TRUE.equals(header.getValue()) && !rows.isEmpty()) {
            List<Object> keys = rows.get(0);
            for (List<Object> row : rows.subList(1, rows.size())) {
                Map<String, Object> map = new LinkedHashMap<>();
                // Keys come from the header row, so cells beyond its length are dropped and a
                // short row is padded with "". For example, header [id, name] and row [7] give
                // {id: 7, name: ""}. If two header cells have the same text, the later column
                // wins.
                for (int column = 0; column < keys.size(); column++) {
                    map.put(String.valueOf(keys.get(column)), CollectionTiles.typed(column < row.size() ? row.get(column) : ""));
                }
                result.add(new TypedValue(ValueType.MAP, map));
            }
        } else {
            for (List<Object> row : rows) {
                List<Object> cells = new LinkedList<>();
                row.forEach(value -> cells.add(CollectionTiles.typed(value)));
                result.add(new TypedValue(ValueType.LIST, cells));
            }
        }
        FileSystemTiles.output(context, "rows", ValueType.LIST, result);
    }

    /**
     * The value of an A1 cell; a cell outside the sheet's data is an empty string.
     */
    private static void cell(ExecutionContext context, boolean ods) throws Exception {
        String reference = FileSystemTiles.text(context, "cell");
        Matcher matcher = CELL.matcher(reference == null ? "" : reference);
        // The row number must be at least 1, so A0 is rejected.
        if (!matcher.matches() || Integer.parseInt(matcher.group(2)) < 1) {
            throw new IllegalArgumentException("Not a cell reference: " + reference);
        }
        int column = 0;
        // Letters are read in base 26 with A = 1: "AB" gives 1*26 + 2 = 28, the 28th column, at
        // list index 27.
        for (char letter : matcher.group(1).toUpperCase().toCharArray()) {
            column = column * 26 + letter - 'A' + 1;
        }
        // The row becomes zero-based here, so A1 is row 0 and column 1.
        int row = Integer.parseInt(matcher.group(2)) - 1;
        List<List<Object>> rows = sheet(context, ods);
        // A row or column past the read data gives "", the same value a blank cell reads as.
        Object value = row < rows.size() && column - 1 < rows.get(row).size() ? rows.get(row).get(column - 1) : "";
        context.setOutput(context.getTile(), "value", CollectionTiles.typed(value));
    }

    /**
     * Writes the list into the named sheet (default "Sheet1") of the target, replacing that sheet
     * and keeping the others when the file exists. Items that are lists become rows, maps become
     * rows under a header of the first map's keys, other items one-cell rows.
     */
    private static void listToSheet(ExecutionContext context, boolean ods) throws Exception {
        Path target = FileSystemTiles.path(context, "target");
        String name = FileSystemTiles.text(context, "sheet");
        // Without a sheet input, the name "Sheet1" is used both for the new sheet and for the one
        // replaced in an existing file.
        name = name == null ? "Sheet1" : name;
        List<List<Object>> rows = new ArrayList<>();
        List<String> header = null;
        for (Object item : FileSystemTiles.list(context, "list")) {
            Object raw = FileSystemTiles.raw(item);
            // FileSystemTiles.raw unwraps each item before its kind is tested, so wrapped maps and
            // lists are recognised.
            if (raw instanceof Map<?, ?> map) {
                // Only the first map sets the header. Later maps are read by those keys, so a key
                // the first map lacks is dropped.
                if (header == null) {
                    header = new ArrayList<>();
                    for (Object key : map.keySet()) {
                        header.add(String.valueOf(key));
                    }
                    // The header row is written once, just before the first map's values, even if
                    // list or scalar rows came earlier.
                    rows.add(new ArrayList<>(header));
                }
                List<Object> row = new ArrayList<>();
                header.forEach(key -> row.add(FileSystemTiles.raw(map.get(key))));
                rows.add(row);
            } else if (raw instanceof Collection<?> cells) {
                List<Object> row = new ArrayList<>();
                cells.forEach(cell -> row.add(FileSystemTiles.raw(cell)));
                rows.add(row);
            } else {
                rows.add(new ArrayList<>(Collections.singletonList(raw)));
            }
        }
        // A bare file name has no parent; otherwise any missing directories are created before
        // writing.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        if (ods) {
            writeOds(target, name, rows);
        } else {
            writeXlsx(target, name, rows);
        }
        // Outputs the target path as it was given, relative or absolute.
        FileSystemTiles.output(context, "file", ValueType.FILE, target.toString());
    }

    /**
     * A text sheet input is a name, while a NUMBER input that is not a sheet name is a 1-based
     * position, so 2 picks the second sheet in file order. With no input the first sheet is used,
     * and an empty workbook then fails as "Sheet not found".
     */
    private static List<List<Object>> sheet(ExecutionContext context, boolean ods) throws Exception {
        Path file = FileSystemTiles.existing(context, "file");
        // Metadata goes into a throwaway map, because only the sheets are needed here.
        Map<String, List<List<Object>>> sheets = ods ? readOds(file, new LinkedHashMap<>()) : readXlsx(file, new LinkedHashMap<>());
        TypedValue sheet = context.getInput("sheet");
        String name = FileSystemTiles.text(context, "sheet");
        if (name == null) {
            name = sheets.isEmpty() ? "" : sheets.keySet().iterator().next();
        } else if (sheet.getType() == ValueType.NUMBER && !sheets.containsKey(name)) {
            int index = Integer.parseInt(name) - 1;
            // An out-of-range position keeps the number as the name, so the check below reports it
            // as not found.
            name = index >= 0 && index < sheets.size() ? new ArrayList<>(sheets.keySet()).get(index) : name;
        }
        if (!sheets.containsKey(name)) {
            throw new IllegalArgumentException("Sheet not found: " + name);
        }
        return sheets.get(name);
    }

    private static Map<String, List<List<Object>>> readXlsx(Path file, Map<String, Object> info) throws IOException {
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        // Opened read-only from the file with no password, which leaves the file as it is when the
        // workbook closes.
        try (Workbook workbook = WorkbookFactory.create(file.toFile(), null, true)) {
            // Core properties are read only for the OOXML workbook class. Another workbook kind
            // from the same factory still yields its sheets, without metadata.
            if (workbook instanceof XSSFWorkbook xssf) {
                POIXMLProperties.CoreProperties core = xssf.getProperties().getCoreProperties();
                putMeta(info, "title", core.getTitle());
                putMeta(info, "creator", core.getCreator());
                putMeta(info, "created", toDateTime(core.getCreated()));
                putMeta(info, "modified", toDateTime(core.getModified()));
            }
            for (Sheet sheet : workbook) {
                List<List<Object>> rows = new ArrayList<>();
                // Rows run from 0 to getLastRowNum, so a missing row inside that range becomes an
                // empty list and list positions match sheet row numbers.
                for (int index = 0; index <= sheet.getLastRowNum(); index++) {
                    Row row = sheet.getRow(index);
                    List<Object> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell and -1 for a row without cells, in
                    // which case the loop adds nothing. A missing cell inside the row becomes "".
                    for (int column = 0; row != null && column < row.getLastCellNum(); column++) {
                        Cell cell = row.getCell(column);
                        // A formula cell is read by its cached result type, so the last computed
                        // value is returned without recalculating.
                        cells.add(cell == null ? "" : cellValue(cell, cell.getCellType() == CellType.FORMULA
                                ? cell.getCachedFormulaResultType() : cell.getCellType()));
                    }
                    rows.add(cells);
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }

    private static Object cellValue(Cell cell, CellType type) {
        switch (type) {
            case NUMERIC:
                // A date-formatted number becomes a LocalDate when its time is exactly midnight
                // and a LocalDateTime otherwise, so a value at 2 pm keeps its time.
                if (DateUtil.isCellDateFormatted(cell)) {
                    LocalDateTime dateTime = cell.getLocalDateTimeCellValue();
                    return dateTime.toLocalTime().toSecondOfDay() == 0 ? dateTime.toLocalDate() : dateTime;
                }
                // number returns whole values as Long, so 3.0 comes back as Long 3 and 2.5 as
                // BigDecimal.
                return number(BigDecimal.valueOf(cell.getNumericCellValue()));
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case STRING:
                return cell.getStringCellValue();
            // Blank, error and other cell types read as "", the same as a missing cell.
            default:
                return "";
        }
    }

    private static void writeXlsx(Path target, String name, List<List<Object>> rows) throws IOException {
        // An existing file is read fully into memory first, so the output stream below can
        // overwrite the same path.
        Workbook workbook = Files.exists(target)
                ? WorkbookFactory.create(new ByteArrayInputStream(Files.readAllBytes(target))) : new XSSFWorkbook();
        try (workbook) {
            // getSheetIndex returns -1 when no sheet has that name. A replaced sheet is recreated
            // and moved back to its old position, so replacing the second of three sheets leaves
            // it second.
            int position = workbook.getSheetIndex(name);
            if (position >= 0) {
                workbook.removeSheetAt(position);
            }
            Sheet sheet = workbook.createSheet(name);
            if (position >= 0) {
                workbook.setSheetOrder(name, position);
            }
            // One date style and one date-time style are created per write and shared by every
            // date cell.
            CellStyle date = workbook.createCellStyle();
            date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            CellStyle dateTime = workbook.createCellStyle();
            dateTime.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
            for (int index = 0; index < rows.size(); index++) {
                Row row = sheet.createRow(index);
                List<Object> cells = rows.get(index);
                for (int column = 0; column < cells.size(); column++) {
                    Object value = cells.get(column);
                    Cell cell = row.createCell(column);
                    // Every Number is stored through doubleValue, the only numeric cell type.
                    if (value instanceof Number number) {
                        cell.setCellValue(number.doubleValue());
                    } else if (value instanceof Boolean bool) {
                        cell.setCellValue(bool);
                    } else if (value instanceof LocalDate localDate) {
                        cell.setCellValue(localDate);
                        cell.setCellStyle(date);
                    } else if (value instanceof LocalDateTime localDateTime) {
                        cell.setCellValue(localDateTime);
                        cell.setCellStyle(dateTime);
                    } else if (value != null) {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
            }
            // Files.newOutputStream truncates the target. The workbook is written while still
            // open, and the outer try closes it afterwards.
            try (OutputStream output = Files.newOutputStream(target)) {
                workbook.write(output);
            }
        }
    }

    private static Map<String, List<List<Object>>> readOds(Path file, Map<String, Object> info) throws Exception {
        Map<String, byte[]> entries = readZip(file);
        // An archive without content.xml is rejected before anything is parsed.
        if (!entries.containsKey("content.xml")) {
            throw new IOException("Not an OpenDocument spreadsheet: " + file);
        }
        if (entries.containsKey("meta.xml")) {
            Document meta = parse(entries.get("meta.xml"));
            // Only title and creator come from meta.xml, each from the first matching element, so
            // .ods info carries no created or modified dates.
            for (String key : new String[] {"title", "creator"}) {
                NodeList found = meta.getElementsByTagNameNS(DC, key);
                putMeta(info, key, found.getLength() > 0 ? found.item(0).getTextContent() : null);
            }
        }
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        NodeList tables = parse(entries.get("content.xml")).getElementsByTagNameNS(TABLE, "table");
        for (int index = 0; index < tables.getLength(); index++) {
            Element table = (Element) tables.item(index);
            List<List<Object>> rows = new ArrayList<>();
            // Empty rows are only counted and are added once a non-empty row follows, so trailing
            // blank rows add nothing. For example, an empty row repeated 3 times followed by a
            // filled row gives three empty lists and then that row.
            int emptyRows = 0;
            // Rows are found at any depth below the table, so rows inside row groups are read too.
            NodeList rowNodes = table.getElementsByTagNameNS(TABLE, "table-row");
            for (int rowIndex = 0; rowIndex < rowNodes.getLength(); rowIndex++) {
                Element rowElement = (Element) rowNodes.item(rowIndex);
                List<Object> cells = odsRow(rowElement);
                int repeat = repeat(rowElement, "number-rows-repeated");
                if (cells.isEmpty()) {
                    emptyRows += repeat;
                    continue;
                }
                for (; emptyRows > 0; emptyRows--) {
                    rows.add(new ArrayList<>());
                }
                // Each copy of a repeated row is a list of its own.
                for (int copy = 0; copy < repeat; copy++) {
                    rows.add(new ArrayList<>(cells));
                }
            }
            // getAttributeNS returns "" when the table has no name attribute.
            sheets.put(table.getAttributeNS(TABLE, "name"), rows);
        }
        return sheets;
    }

    /**
     * The row's cells up to its last non-empty one.
     */
    private static List<Object> odsRow(Element row) {
        List<Object> cells = new ArrayList<>();
        int emptyCells = 0;
        for (Node node = row.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Any table-namespace element whose local name ends in table-cell counts,
            // covered-table-cell included, so a cell hidden by a merge keeps its column position.
            if (!(node instanceof Element cell) || !TABLE.equals(cell.getNamespaceURI()) || !cell.getLocalName().endsWith("table-cell")) {
                continue;
            }
            Object value = odsValue(cell);
            int repeat = repeat(cell, "number-columns-repeated");
            // Blank cells are counted and written out only before a later value, so trailing
            // blanks are dropped. For example, x, two blanks, y gives [x, "", "", y].
            if ("".equals(value)) {
                emptyCells += repeat;
                continue;
            }
            for (; emptyCells > 0; emptyCells--) {
                cells.add("");
            }
            for (int copy = 0; copy < repeat; copy++) {
                cells.add(value);
            }
        }
        return cells;
    }

    private static Object odsValue(Element cell) {
        String type = cell.getAttributeNS(OFFICE, "value-type");
        // A cell without value-type gives "" here and falls to the text case.
        switch (type) {
            case "float", "percentage", "currency":
                // Numeric cells are read from the machine value attribute, not from the displayed
                // text, so a percentage shown as 50% reads as 0.5.
                return number(new BigDecimal(cell.getAttributeNS(OFFICE, "value")));
            case "boolean":
                return Boolean.parseBoolean(cell.getAttributeNS(OFFICE, "boolean-value"));
            case "date":
                String date = cell.getAttributeNS(OFFICE, "date-value");
                // A date-value with a time part contains a T and parses as a LocalDateTime; a
                // plain date parses as a LocalDate.
                return date.contains("T") ? LocalDateTime.parse(date) : LocalDate.parse(date);
            default:
                // The text is the cell's text:p paragraphs joined by newlines. A cell without any
                // paragraph reads as "", which odsRow treats as blank.
                StringBuilder text = new StringBuilder();
                NodeList paragraphs = cell.getElementsByTagNameNS(TEXT, "p");
                for (int index = 0; index < paragraphs.getLength(); index++) {
                    text.append(index == 0 ? "" : "\n").append(paragraphs.item(index).getTextContent());
                }
                return text.toString();
        }
    }

    private static void writeOds(Path target, String name, List<List<Object>> rows) throws Exception {
        // Every existing entry is kept in memory and written back, so styles, meta and other parts
        // survive; only content.xml is replaced.
        Map<String, byte[]> entries = Files.exists(target) ? readZip(target) : new LinkedHashMap<>();
        entries.putIfAbsent("META-INF/manifest.xml", MANIFEST.getBytes(StandardCharsets.UTF_8));
        Document content = parse(entries.getOrDefault("content.xml", EMPTY_CONTENT.getBytes(StandardCharsets.UTF_8)));
        // The new table is built completely first and placed into the document afterwards.
        Element table = content.createElementNS(TABLE, "table:table");
        table.setAttributeNS(TABLE, "table:name", name);
        for (List<Object> cells : rows) {
            Element row = content.createElementNS(TABLE, "table:table-row");
            for (Object value : cells) {
                Element cell = content.createElementNS(TABLE, "table:table-cell");
                // A typed cell keeps its machine value in attributes and also gets a text:p
                // holding the same toString text for display.
                if (value instanceof Number number) {
                    cell.setAttributeNS(OFFICE, "office:value-type", "float");
                    cell.setAttributeNS(OFFICE, "office:value", number.toString());
                } else if (value instanceof Boolean bool) {
                    cell.setAttributeNS(OFFICE, "office:value-type", "boolean");
                    cell.setAttributeNS(OFFICE, "office:boolean-value", bool.toString());
                } else if (value instanceof LocalDate || value instanceof LocalDateTime) {
                    cell.setAttributeNS(OFFICE, "office:value-type", "date");
                    cell.setAttributeNS(OFFICE, "office:date-value", value.toString());
                } else if (value != null) {
                    cell.setAttributeNS(OFFICE, "office:value-type", "string");
                }
                if (value != null) {
                    cell.appendChild(content.createElementNS(TEXT, "text:p")).setTextContent(value.toString());
                }
                row.appendChild(cell);
            }
            table.appendChild(row);
        }
        // Only tables directly under office:spreadsheet are candidates for replacement. A table
        // there with the same name is swapped in place and keeps its position.
        Node spreadsheet = content.getElementsByTagNameNS(OFFICE, "spreadsheet").item(0);
        NodeList tables = content.getElementsByTagNameNS(TABLE, "table");
        Element last = null;
        for (int index = 0; index < tables.getLength(); index++) {
            Element existing = (Element) tables.item(index);
            if (existing.getParentNode() == spreadsheet && name.equals(existing.getAttributeNS(TABLE, "name"))) {
                spreadsheet.replaceChild(table, existing);
                table = null;
                break;
            }
            // last tracks the final direct child table seen, so a new sheet goes right after the
            // existing sheets. insertBefore with null appends, as happens in the empty skeleton.
            last = existing.getParentNode() == spreadsheet ? existing : last;
        }
        if (table != null) {
            spreadsheet.insertBefore(table, last == null ? null : last.getNextSibling());
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // An identity transform serialises the DOM back to bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(content), new StreamResult(xml));
        entries.put("content.xml", xml.toByteArray());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            // The mimetype entry is written first and STORED, with size and CRC set beforehand as
            // an uncompressed zip entry requires. Any mimetype entry already in the archive is
            // skipped in the loop below.
            byte[] mime = ODS_MIME.getBytes(StandardCharsets.US_ASCII);
            ZipEntry mimeEntry = new ZipEntry("mimetype");
            mimeEntry.setMethod(ZipEntry.STORED);
            mimeEntry.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            mimeEntry.setCrc(crc.getValue());
            zip.putNextEntry(mimeEntry);
            zip.write(mime);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (!entry.getKey().equals("mimetype")) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                }
            }
        }
    }

    /**
     * Reads every non-directory entry fully into memory, keyed by its path in archive order. A
     * later entry with a duplicate name replaces the earlier one.
     */
    private static Map<String, byte[]> readZip(Path file) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS and getAttributeNS lookups
        // used in this file.
        factory.setNamespaceAware(true);
        try (InputStream input = new ByteArrayInputStream(xml)) {
            return factory.newDocumentBuilder().parse(input);
        }
    }

    private static int repeat(Element element, String attribute) {
        String value = element.getAttributeNS(TABLE, attribute);
        // A missing repeat attribute means 1, while number-columns-repeated="3" makes three
        // copies.
        return value.isEmpty() ? 1 : Integer.parseInt(value);
    }

    /**
     * A whole number as Long, else a BigDecimal.
     */
    private static Object number(BigDecimal value) {
        // stripTrailingZeros gives 4.00 scale 0, so it becomes Long 4. 4.5, or a whole value
        // beyond Long's range, comes back as the BigDecimal that was passed in.
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() <= 0 && stripped.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
                ? (Object) stripped.longValueExact() : value;
    }

    private static LocalDateTime toDateTime(Date date) {
        // The conversion uses the system default time zone, so the same file can show different
        // times on machines set to different zones.
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    private static void putMeta(Map<String, Object> info, String key, Object value) {
        // null and "" are skipped, so absent metadata adds no key.
        if (value != null && !"".equals(value)) {
            info.put(key, CollectionTiles.typed(value));
        }
    }
}
