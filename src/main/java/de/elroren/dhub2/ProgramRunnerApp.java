/*
 * Swing window that loads a program from the location this class was loaded from, shows one row
 * per declared input, runs the program on demand and prints its outputs and run statistics. Each
 * input row has a type combo box, a text area and an editor button. When Run is pressed, typed
 * text or a value built in a modal editor (file chooser, colour picker, date spinner, boolean
 * choice, text dialog or the nested list and map editor) becomes a ServiceValue. InputValue is the
 * shared in-memory form that every editor reads and returns, and CollectionEditor holds list and
 * map entries as InputValues so they can nest. Styling helpers apply one dark palette and one
 * monospaced font to every component they build.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import de.elroren.dhub2.serviceapi.ServiceProgramInfo;
import de.elroren.dhub2.serviceapi.ServiceRunResult;
import de.elroren.dhub2.serviceapi.ServiceValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.table.DefaultTableModel;

public final class ProgramRunnerApp {
    /**
     * Classpath resource paths of the window icons at several sizes; loadIcons skips any path that
     * is not found.
     */
    private static final String[] logoPaths = {
            "/logo16.png",
            "/logo32.png",
            "/logo64.png",
            "/logo128.png"
    };

    /**
     * Choices offered when an input's declared type is ANY or unknown, so the user can pick the
     * concrete type before running; normalizeType also uses this array as the set of accepted type
     * names.
     */
    private static final String[] typeNamesWithAny = {
            "STRING",
            "NUMBER",
            "DECIMAL",
            "BOOLEAN",
            "DATE",
            "DATETIME",
            "FILE",
            "DIR",
            "COLOR",
            "LIST",
            "MAP",
            "ANY"
    };

    /**
     * Same names without ANY, used by the collection editor so every list item or map value gets a
     * concrete type.
     */
    private static final String[] typeNames = {
            "STRING",
            "NUMBER",
            "DECIMAL",
            "BOOLEAN",
            "DATE",
            "DATETIME",
            "FILE",
            "DIR",
            "COLOR",
            "LIST",
            "MAP"
    };

    /**
     * ISO formats used both to parse and to write DATE and DATETIME text, so values keep the same
     * shape through the text areas, with a 'T' between date and time for DATETIME.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    /**
     * Dark palette shared by every styling helper below; fieldBackground fills editable areas and
     * accentColor is used only by the scroll bars.
     */
    private static final Color backgroundColor = new Color(0x0A0B0D);
    private static final Color headerColor = new Color(0x111418);
    private static final Color fieldBackground = new Color(0x050607);
    private static final Color foregroundColor = new Color(0xF0F3F5);
    private static final Color mutedColor = new Color(0xA9B0B8);
    private static final Color borderColor = new Color(0x3F4138);
    private static final Color accentColor = new Color(0xC7BC44);
    private static final Color selectionColor = new Color(0x2B3440);
    /**
     * The font is requested by name; AWT falls back to a default logical font when that family is
     * not installed.
     */
    private static final Font monoFont = new Font("Consolas", Font.PLAIN, 12);
    private static final Font titleFont = new Font("Consolas", Font.BOLD, 13);
    /**
     * Shared preferred sizes for the Run and Edit buttons and for the per-row type combo boxes.
     */
    private static final Dimension buttonSize = new Dimension(74, 28);
    private static final Dimension fieldEditorSize = new Dimension(72, 28);

    /**
     * Location the program is loaded from, once for the window's information and again on every
     * run.
     */
    private final Path programPath;
    /**
     * Used once in showWindow to read the project name and the input and output declarations; runs
     * use a runtime of their own.
     */
    private final ServiceRuntime programLoader = new ServiceRuntime();
    /**
     * Input rows keyed by input id; insertion follows programInfo.getInputIds(), so rows are shown
     * and inputs are set in that order.
     */
    private final Map<String, InputRow> inputFields = new LinkedHashMap<>();
    /**
     * Set by showWindow before any panel is built, because the header, inputs panel, title and
     * output formatting all read it.
     */
    private ServiceProgramInfo programInfo;
    private JFrame frame;
    private JTextField maxStepsField;
    private JTextArea outputArea;
    private JLabel statusLabel;

    /**
     * Only main constructs the app, passing the code-source location.
     */
    private ProgramRunnerApp(Path programPath) {
        this.programPath = programPath;
    }

    public static void main(String[] args) {
        // All UI work, including loading the program, runs on the event dispatch thread; any
        // exception during setup, such as a failed load or an unresolvable location, ends in one
        // error dialog instead of a window.
        SwingUtilities.invokeLater(() -> {
            try {
                // Look and feel first, then the theme overrides, then the window, so the
                // components built in showWindow pick up both.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                applyTheme();
                new ProgramRunnerApp(getAppLocation()).showWindow();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "DHub", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Program info is loaded first because the title and every panel read programInfo.
     */
    private void showWindow() {
        programInfo = programLoader.load(programPath);
        frame = new JFrame(windowTitle());
        List<Image> icons = loadIcons();
        // When no icon resource is found, the platform default icon is kept.
        if (!icons.isEmpty()) {
            frame.setIconImages(icons);
        }
        // Closing the window exits the application.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setMinimumSize(new Dimension(820, 540));
        frame.setLayout(new BorderLayout(10, 10));
        frame.getContentPane().setBackground(backgroundColor);
        frame.add(createHeaderPanel(), BorderLayout.NORTH);
        // Header on top, inputs in the centre where they receive any extra space, output area at
        // the bottom.
        frame.add(createInputsPanel(), BorderLayout.CENTER);
        frame.add(createOutputPanel(), BorderLayout.SOUTH);
        // pack sizes the frame to the panels' preferred sizes, bounded below by the 820 by 540
        // minimum; a null relative location centres it on screen.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Builds one row: the project name stretched across column 0, then the Max steps label, its
     * field and the Run button at their preferred widths.
     */
    private JPanel createHeaderPanel() {
        JPanel panel = createPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        // One constraints object is reused for every cell; GridBagLayout copies the constraints on
        // add, so changing gridx afterwards does not move components already added.
        GridBagConstraints constraints = createConstraints();
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(createLabel(programInfo.getProjectName(), titleFont, foregroundColor), constraints);
        constraints.gridx = 1;
        constraints.weightx = 0.0;
        panel.add(createLabel("Max steps", monoFont, foregroundColor), constraints);
        // Starts with the FlowGraph default; readMaxSteps falls back to the same default when the
        // text is not an integer.
        maxStepsField = createTextField(String.valueOf(FlowGraph.DEFAULT_MAX_STEPS), 8);
        maxStepsField.setPreferredSize(new Dimension(74, 28));
        constraints.gridx = 2;
        panel.add(maxStepsField, constraints);
        JButton runButton = createButton("Run");
        runButton.setPreferredSize(buttonSize);
        // runProgram runs on the event dispatch thread and holds it until the runtime returns a
        // result.
        runButton.addActionListener(e -> runProgram());
        constraints.gridx = 3;
        panel.add(runButton, constraints);
        return panel;
    }

    /**
     * Builds one grid row per declared input: name label, type combo box, stretched single-line
     * text area and editor button in columns 0 to 3.
     */
    private JPanel createInputsPanel() {
        JPanel panel = createPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(new LineBorder(borderColor), "Inputs", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, monoFont, foregroundColor));
        GridBagConstraints constraints = createConstraints();
        // A program without inputs gets a single placeholder label and no rows, leaving
        // inputFields empty so runs set no inputs.
        if (programInfo.getInputIds().isEmpty()) {
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(createLabel("No inputs.", monoFont, mutedColor), constraints);
            return panel;
        }
        int row = 0;
        for (String inputId : programInfo.getInputIds()) {
            // Unknown or blank declared types become ANY, which gives the row a combo box listing
            // every type instead of a single fixed one.
            String type = normalizeType(programInfo.getInputType(inputId));
            InputRow inputRow = new InputRow(inputId, type);
            // Changing the type discards the row's text and structured value, then revalidates and
            // repaints the panel so the new button label and editor state are laid out again.
            inputRow.typeBox.addActionListener(e -> {
                inputRow.resetEditor();
                panel.revalidate();
                panel.repaint();
            });
            inputFields.put(inputId, inputRow);
            // gridy advances per input; weight and fill are set again for each cell because the
            // shared constraints keep whatever the previous cell left.
            constraints.gridy = row;
            constraints.gridx = 0;
            constraints.weightx = 0;
            constraints.fill = GridBagConstraints.NONE;
            panel.add(createLabel(inputId, monoFont, foregroundColor), constraints);
            constraints.gridx = 1;
            inputRow.typeBox.setPreferredSize(fieldEditorSize);
            panel.add(inputRow.typeBox, constraints);
            constraints.gridx = 2;
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(inputRow.scrollPane, constraints);
            constraints.gridx = 3;
            constraints.weightx = 0.0;
            constraints.fill = GridBagConstraints.NONE;
            inputRow.editButton.setPreferredSize(buttonSize);
            panel.add(inputRow.editButton, constraints);
            row++;
        }
        return panel;
    }

    /**
     * Status label above a read-only, non-wrapping output area inside a scroll pane.
     */
    private JPanel createOutputPanel() {
        JPanel panel = createPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
        outputArea = createTextArea(8, 70);
        outputArea.setEditable(false);
        statusLabel = createLabel("Ready.", monoFont, foregroundColor);
        panel.add(statusLabel, BorderLayout.NORTH);
        panel.add(wrapInScrollPane(outputArea), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Loads a new runtime from programPath for every run instead of reusing programLoader, copies
     * each row's current value in and runs with the step limit from the header field. For 12
     * executed of 50 requested steps, 3 actions and 0 messages the status reads "Steps: 12/50 |
     * Actions: 3 | Messages: 0", with a Reason part added only when the stop reason is not blank.
     * Any exception while loading, setting inputs or running replaces the output with the
     * exception and its stack trace.
     */
    private void runProgram() {
        try {
            ServiceRuntime runner = new ServiceRuntime();
            runner.load(programPath);
            for (Map.Entry<String, InputRow> entry : inputFields.entrySet()) {
                runner.setInput(entry.getKey(), entry.getValue().getValue());
            }
            ServiceRunResult result = runner.run(readMaxSteps());
            StringBuilder status = new StringBuilder();
            status.append("Steps: ").append(result.getExecutedSteps()).append('/').append(result.getRequestedSteps())
                    .append(" | Actions: ").append(result.getActionCount())
                    .append(" | Messages: ").append(result.getMessageCount());
            if (!result.getStopReason().isBlank()) {
                status.append(" | Reason: ").append(result.getStopReason());
            }
            statusLabel.setText(status.toString());
            // Outputs are listed from the declared output ids, not from whatever keys the runtime
            // returned.
            outputArea.setText(formatOutputs(runner.getOutputs()));
        } catch (Exception ex) {
            statusLabel.setText("Failed.");
            outputArea.setText(formatError(ex));
        }
    }

    /**
     * Blank, non-integer or out-of-int-range text falls back to the FlowGraph default; parsed
     * values below 1 are raised to 1, so "0" and "-5" both give 1.
     */
    private int readMaxSteps() {
        try {
            return Math.max(1, Integer.parseInt(maxStepsField.getText().trim()));
        } catch (NumberFormatException ex) {
            return FlowGraph.DEFAULT_MAX_STEPS;
        }
    }

    /**
     * One line per declared output, in declaration order, shaped "id [TYPE] = value"; an output
     * without a value shows its declared type and "<no value>", and keys the runtime returns that
     * are not declared are left out.
     */
    private String formatOutputs(Map<String, ServiceValue> outputs) {
        if (programInfo.getOutputIds().isEmpty()) {
            return "No outputs.";
        }
        StringBuilder out = new StringBuilder();
        for (String outputId : programInfo.getOutputIds()) {
            ServiceValue value = outputs.get(outputId);
            String type = value == null ? programInfo.getOutputType(outputId) : value.getType();
            out.append(outputId).append(" [").append(type).append("] = ");
            out.append(value == null ? "<no value>" : value.toString()).append(System.lineSeparator());
        }
        return out.toString();
    }

    /**
     * The exception's toString followed by one "  at" line per stack frame; causes of the
     * exception are not included.
     */
    private String formatError(Exception ex) {
        StringBuilder message = new StringBuilder(ex.toString());
        for (StackTraceElement element : ex.getStackTrace()) {
            message.append(System.lineSeparator()).append("  at ").append(element);
        }
        return message.toString();
    }

    /**
     * Falls back to a generic title when the project name is blank.
     */
    private String windowTitle() {
        return programInfo.getProjectName().isBlank() ? "DHub Program" : "DHub - " + programInfo.getProjectName();
    }

    /**
     * Each path begins with a slash, so it is resolved from the classpath root rather than from
     * this class's package.
     */
    private static List<Image> loadIcons() {
        List<Image> icons = new ArrayList<>();
        for (String path : logoPaths) {
            URL url = ProgramRunnerApp.class.getResource(path);
            if (url != null) {
                icons.add(new ImageIcon(url).getImage());
            }
        }
        return icons;
    }

    /**
     * Every grid cell gets the same padding and is anchored left; callers set position, weight and
     * fill per cell.
     */
    private static GridBagConstraints createConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(7, 8, 7, 8);
        constraints.anchor = GridBagConstraints.WEST;
        return constraints;
    }

    private static JPanel createPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBackground(backgroundColor);
        panel.setForeground(foregroundColor);
        return panel;
    }

    private static JLabel createLabel(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    /**
     * Text fields get a line border with inner padding so the text does not touch the border.
     */
    private static JTextField createTextField(String text, int columns) {
        JTextField field = new JTextField(text, columns);
        field.setFont(monoFont);
        field.setForeground(foregroundColor);
        field.setCaretColor(foregroundColor);
        field.setBackground(fieldBackground);
        field.setSelectionColor(selectionColor);
        field.setSelectedTextColor(foregroundColor);
        field.setBorder(BorderFactory.createCompoundBorder(new LineBorder(borderColor), BorderFactory.createEmptyBorder(5, 7, 5, 7)));
        return field;
    }

    /**
     * Line wrap is off, so long lines scroll sideways only where the surrounding scroll pane
     * allows it.
     */
    private static JTextArea createTextArea(int rows, int columns) {
        JTextArea area = new JTextArea(rows, columns);
        area.setFont(monoFont);
        area.setForeground(foregroundColor);
        area.setCaretColor(foregroundColor);
        area.setBackground(fieldBackground);
        area.setSelectionColor(selectionColor);
        area.setSelectedTextColor(foregroundColor);
        area.setLineWrap(false);
        area.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
        return area;
    }

    private static JScrollPane wrapInScrollPane(JTextArea area) {
        JScrollPane scrollPane = new JScrollPane(area);
        scrollPane.setBorder(new LineBorder(borderColor));
        styleScrollPane(scrollPane);
        return scrollPane;
    }

    /**
     * Colours both the pane and its viewport, then restyles the vertical and horizontal scroll
     * bars.
     */
    private static void styleScrollPane(JScrollPane scrollPane) {
        scrollPane.getViewport().setBackground(fieldBackground);
        scrollPane.setBackground(fieldBackground);
        scrollPane.setForeground(foregroundColor);
        JScrollBar vertical = scrollPane.getVerticalScrollBar();
        styleScrollBar(vertical);
        JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
        styleScrollBar(horizontal);
    }

    /**
     * Replaces the scroll bar's UI so thumb and track use theme colours, and swaps both arrow
     * buttons for zero-size buttons so no arrows appear.
     */
    private static void styleScrollBar(JScrollBar scrollBar) {
        if (scrollBar == null) {
            return;
        }
        scrollBar.setBackground(fieldBackground);
        scrollBar.setForeground(accentColor);
        scrollBar.setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                thumbColor = accentColor;
                thumbDarkShadowColor = accentColor;
                thumbHighlightColor = accentColor;
                thumbLightShadowColor = accentColor;
                trackColor = fieldBackground;
                trackHighlightColor = borderColor;
            }

            @Override
            protected JButton createDecreaseButton(int orientation) {
                return createScrollButton();
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                return createScrollButton();
            }
        });
    }

    /**
     * Preferred, minimum and maximum sizes are all zero, so the button takes no room in the scroll
     * bar's layout.
     */
    private static JButton createScrollButton() {
        JButton button = new JButton();
        button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0));
        button.setMaximumSize(new Dimension(0, 0));
        button.setBackground(fieldBackground);
        button.setForeground(foregroundColor);
        button.setBorder(null);
        return button;
    }

    /**
     * Builds a combo box on the basic UI so its arrow button and colours come from the theme
     * rather than the platform look and feel.
     */
    private static JComboBox<String> createComboBox(String[] values) {
        JComboBox<String> comboBox = new JComboBox<>(values);
        comboBox.setUI(new BasicComboBoxUI() {
            @Override
            protected JButton createArrowButton() {
                BasicArrowButton arrow = new BasicArrowButton(
                        BasicArrowButton.SOUTH,
                        fieldBackground,
                        borderColor,
                        foregroundColor,
                        borderColor
                );
                arrow.setBorder(new LineBorder(borderColor));
                arrow.setBackground(fieldBackground);
                arrow.setForeground(foregroundColor);
                arrow.setOpaque(true);
                return arrow;
            }
        });
        comboBox.setFont(monoFont);
        comboBox.setForeground(foregroundColor);
        comboBox.setBackground(fieldBackground);
        comboBox.setOpaque(true);
        comboBox.setBorder(new LineBorder(borderColor));
        // Besides the cell, the renderer also sets the popup list's background and selection
        // colours, using the list it is handed on every call.
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                component.setFont(monoFont);
                component.setForeground(foregroundColor);
                component.setBackground(isSelected ? selectionColor : fieldBackground);
                if (component instanceof JLabel) {
                    ((JLabel) component).setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
                    ((JLabel) component).setOpaque(true);
                }
                list.setBackground(fieldBackground);
                list.setForeground(foregroundColor);
                list.setSelectionBackground(selectionColor);
                list.setSelectionForeground(foregroundColor);
                return component;
            }
        });
        return comboBox;
    }

    /**
     * ANY lets the user choose any type, ANY included; a concrete type yields a one-entry array,
     * so "DATE" gives just {"DATE"} and that row's type cannot change.
     */
    private static String[] valuesForType(String type) {
        return "ANY".equals(type) ? typeNamesWithAny : new String[]{type};
    }

    /**
     * Trims and upper-cases, then keeps the result only if it is a known name: " list " becomes
     * "LIST", while null, blank or "text" become "ANY". Locale.ROOT keeps upper-casing independent
     * of the default locale.
     */
    private static String normalizeType(String value) {
        if (value == null || value.isBlank()) {
            return "ANY";
        }
        String type = value.trim().toUpperCase(Locale.ROOT);
        for (String allowed : typeNamesWithAny) {
            if (allowed.equals(type)) {
                return type;
            }
        }
        return "ANY";
    }

    private static JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setUI(new BasicButtonUI());
        button.setFont(monoFont);
        button.setForeground(foregroundColor);
        button.setBackground(fieldBackground);
        button.setBorder(new LineBorder(borderColor));
        button.setFocusPainted(false);
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        button.setBorderPainted(true);
        return button;
    }

    private static void applyTheme() {
        UIManager.put("Panel.background", backgroundColor);
        UIManager.put("Label.foreground", foregroundColor);
        UIManager.put("TextField.background", fieldBackground);
        UIManager.put("TextField.foreground", foregroundColor);
        UIManager.put("TextArea.background", fieldBackground);
        UIManager.put("TextArea.foreground", foregroundColor);
        UIManager.put("ComboBox.background", fieldBackground);
        UIManager.put("ComboBox.foreground", foregroundColor);
        UIManager.put("ComboBox.selectionBackground", selectionColor);
        UIManager.put("ComboBox.selectionForeground", foregroundColor);
        UIManager.put("ComboBox.disabledBackground", fieldBackground);
        UIManager.put("ComboBox.disabledForeground", mutedColor);
        UIManager.put("List.background", fieldBackground);
        UIManager.put("List.foreground", foregroundColor);
        UIManager.put("List.selectionBackground", selectionColor);
        UIManager.put("List.selectionForeground", foregroundColor);
        UIManager.put("Button.background", fieldBackground);
        UIManager.put("Button.foreground", foregroundColor);
        UIManager.put("Button.select", selectionColor);
        UIManager.put("Button.disabledText", mutedColor);
        UIManager.put("FileChooser.background", backgroundColor);
        UIManager.put("FileChooser.foreground", foregroundColor);
        UIManager.put("FileChooser.listViewBackground", fieldBackground);
        UIManager.put("FileChooser.listViewForeground", foregroundColor);
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        UIManager.put("Table.background", fieldBackground);
        UIManager.put("Table.foreground", foregroundColor);
        UIManager.put("Table.selectionBackground", selectionColor);
        UIManager.put("Table.selectionForeground", foregroundColor);
        UIManager.put("TitledBorder.titleColor", foregroundColor);
    }

    private static Path getAppLocation() throws URISyntaxException {
        return Path.of(ProgramRunnerApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * One input's widgets plus, for LIST and MAP, the structured value built in the collection
     * editor, since the text area only shows a summary such as "List(3)" for those types.
     */
    private final class InputRow {
        private final String inputId;
        private final JComboBox<String> typeBox;
        private final JTextArea textArea;
        private final JScrollPane scrollPane;
        private final JButton editButton;
        /**
         * Non-null only while the selected type is LIST or MAP and the value came from the editor;
         * resetEditor and non-collection edits clear it.
         */
        private InputValue structuredValue;

        private InputRow(String inputId, String type) {
            this.inputId = inputId;
            // The type is selected before createInputsPanel attaches the combo box's action
            // listener, so construction does not trigger a reset; resetEditor is then called
            // directly to set up the area.
            this.typeBox = createComboBox(valuesForType(type));
            typeBox.setSelectedItem(type);
            this.textArea = createTextArea(1, 24);
            this.scrollPane = wrapInScrollPane(textArea);
            this.editButton = createButton("Edit");
            editButton.addActionListener(e -> openEditor());
            resetEditor();
        }

        /**
         * LIST and MAP rows with an edited value pass the converted Java collection; every other
         * case passes the area's text unchanged, tagged with the selected type.
         */
        private ServiceValue getValue() {
            String type = selectedType();
            if (("LIST".equals(type) || "MAP".equals(type)) && structuredValue != null) {
                return new ServiceValue(type, structuredValue.toJavaValue());
            }
            return new ServiceValue(type, textArea.getText());
        }

        /**
         * Clears the text and the structured value, because they belong to the previously selected
         * type, and fixes the row at one line with no scroll bars.
         */
        private void resetEditor() {
            structuredValue = null;
            textArea.setText("");
            String type = selectedType();
            editButton.setText(buttonLabelFor(type));
            textArea.setRows(1);
            // Types with a dedicated picker make the area read-only so its text only changes
            // through the editor; STRING, NUMBER, DECIMAL, BOOLEAN and ANY stay typeable.
            textArea.setEditable(!isEditorType(type));
            textArea.setToolTipText(hintFor(type));
            // A fixed preferred height and no scroll bars keep every row one line high, whatever
            // its text.
            scrollPane.setPreferredSize(new Dimension(460, 34));
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        }

        /**
         * String.valueOf turns a null selection into "null", which normalizeType maps to ANY.
         */
        private String selectedType() {
            return normalizeType(String.valueOf(typeBox.getSelectedItem()));
        }

        /**
         * Opens the editor for the row's current type, seeded from the current value; cancelling,
         * or an invalid entry in the text dialog, returns null and leaves the row untouched.
         */
        private void openEditor() {
            String type = selectedType();
            InputValue current = editorValueFor(type);
            InputValue edited = editValue(frame, inputId, type, current);
            if (edited == null) {
                return;
            }
            // Only collection results are kept as structured values; other results live on only as
            // the text they leave in the area.
            structuredValue = ("LIST".equals(edited.type) || "MAP".equals(edited.type)) ? edited : null;
            textArea.setText(edited.asText());
        }

        /**
         * Prefers the stored structured value when its type matches. For LIST and MAP it otherwise
         * tries to read the text as JSON of the matching shape, such as "[1,2]" for LIST, and uses
         * an empty collection when that fails; other types take the text as it is.
         */
        private InputValue editorValueFor(String type) {
            if (structuredValue != null && structuredValue.type.equals(type)) {
                return structuredValue;
            }
            if (("LIST".equals(type) || "MAP".equals(type))) {
                InputValue parsed = fromJsonText(type, textArea.getText());
                return parsed == null ? defaultValue(type) : parsed;
            }
            return new InputValue(type, textArea.getText());
        }
    }

    /**
     * Normalises the type, converts the current value to it (or starts from the type's default
     * when there is none) and dispatches to the matching dialog. Each dialog returns a new
     * InputValue on OK and null on cancel; converting to LIST or MAP from another type starts from
     * an empty collection.
     */
    private static InputValue editValue(Component parent, String label, String type, InputValue current) {
        String normalized = normalizeType(type);
        InputValue editing = current == null ? defaultValue(normalized) : current.convertTo(normalized);
        switch (normalized) {
            case "FILE":
                return editFile(parent, label, editing, false);
            case "DIR":
                return editFile(parent, label, editing, true);
            case "LIST":
            case "MAP":
                return CollectionEditor.edit(parent, label, editing);
            case "COLOR":
                return editColor(parent, editing);
            case "DATE":
                return editDate(parent, label, editing, false);
            case "DATETIME":
                return editDate(parent, label, editing, true);
            case "BOOLEAN":
                return editBoolean(parent, editing);
            case "NUMBER":
            case "DECIMAL":
            case "STRING":
            case "ANY":
            // NUMBER, DECIMAL, STRING, ANY and any other name share the free-text dialog, which
            // parses the text for the type.
            default:
                return editText(parent, label, normalized, editing);
        }
    }

    /**
     * Label for a row's editor button: "Browse" for FILE and DIR, "Pick" for COLOR, "Select" for
     * BOOLEAN and "Edit" for every other type.
     */
    private static String buttonLabelFor(String type) {
        switch (type) {
            case "FILE":
            case "DIR":
                return "Browse";
            case "COLOR":
                return "Pick";
            case "BOOLEAN":
                return "Select";
            case "DATE":
            case "DATETIME":
            case "LIST":
            case "MAP":
                return "Edit";
            default:
                return "Edit";
        }
    }

    /**
     * Tooltip for the row's text area; types without a dedicated editor return null, which removes
     * any tooltip left from the previous type.
     */
    private static String hintFor(String type) {
        switch (type) {
            case "LIST":
                return "Open the list editor. Nested lists and maps are supported.";
            case "MAP":
                return "Open the map editor. Nested lists and maps are supported.";
            case "FILE":
                return "Choose a file.";
            case "DIR":
                return "Choose a directory.";
            case "COLOR":
                return "Pick a color.";
            case "DATE":
                return "Pick a date.";
            case "DATETIME":
                return "Pick date and time.";
            default:
                return null;
        }
    }

    /**
     * True exactly for the types whose row text area is made read-only.
     */
    private static boolean isEditorType(String type) {
        return "FILE".equals(type)
                || "DIR".equals(type)
                || "COLOR".equals(type)
                || "DATE".equals(type)
                || "DATETIME".equals(type)
                || "LIST".equals(type)
                || "MAP".equals(type);
    }

    /**
     * Text containing a newline opens a 10-row area, otherwise 4 rows. OK parses the text for the
     * type, and a parse error shows its message and returns null: for NUMBER, "12.5" fails
     * Long.parseLong and is rejected, while blank text gives 0.
     */
    private static InputValue editText(Component parent, String label, String type, InputValue current) {
        JTextArea area = createTextArea(current.asText().contains("\n") ? 10 : 4, 48);
        area.setText(current.asText());
        JScrollPane scrollPane = wrapInScrollPane(area);
        scrollPane.setPreferredSize(new Dimension(520, 180));
        int option = JOptionPane.showConfirmDialog(parent, scrollPane, "Edit " + label + " (" + type + ")", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return null;
        }
        String text = area.getText();
        try {
            return new InputValue(type, parseTyped(type, text));
        } catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(parent, ex.getMessage(), "Invalid value", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * The choice list preselects the current value, where any text other than "true" in any letter
     * case counts as false.
     */
    private static InputValue editBoolean(Component parent, InputValue current) {
        Object selected = JOptionPane.showInputDialog(
                parent,
                "Boolean value",
                "Select Boolean",
                JOptionPane.PLAIN_MESSAGE,
                null,
                new String[]{"true", "false"},
                String.valueOf(Boolean.parseBoolean(current.asText()))
        );
        // Null means the dialog was cancelled or closed.
        if (selected == null) {
            return null;
        }
        return new InputValue("BOOLEAN", Boolean.parseBoolean(String.valueOf(selected)));
    }

    /**
     * Opens a file or directory chooser, preselecting the current path when there is one, and
     * returns the chosen absolute path with the matching FILE or DIR type.
     */
    private static InputValue editFile(Component parent, String label, InputValue current, boolean directoryOnly) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle((directoryOnly ? "Select Directory: " : "Select File: ") + label);
        chooser.setFileSelectionMode(directoryOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        styleFileChooser(chooser);
        String currentText = current.asText();
        if (!currentText.isBlank()) {
            chooser.setSelectedFile(new File(currentText));
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return new InputValue(directoryOnly ? "DIR" : "FILE", chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Themes the chooser itself and then, through styleComponent, every component nested inside
     * it.
     */
    private static void styleFileChooser(JFileChooser chooser) {
        chooser.setBackground(backgroundColor);
        chooser.setForeground(foregroundColor);
        chooser.setFont(monoFont);
        chooser.setBorder(new LineBorder(borderColor));
        chooser.setOpaque(true);
        styleComponent(chooser);
    }

    /**
     * Walks the component tree depth first. Every component gets the theme font and foreground
     * and, if it is a JComponent, is made opaque; then the first matching branch colours it by
     * kind, and each child of a Container is styled the same way.
     */
    private static void styleComponent(Component component) {
        component.setFont(monoFont);
        component.setForeground(foregroundColor);
        if (component instanceof JComponent) {
            ((JComponent) component).setOpaque(true);
        }
        if (component instanceof JPanel || component instanceof JFileChooser || component instanceof JViewport) {
            component.setBackground(backgroundColor);
        } else if (component instanceof JTextField) {
            JTextField field = (JTextField) component;
            field.setBackground(fieldBackground);
            field.setForeground(foregroundColor);
            field.setCaretColor(foregroundColor);
            field.setSelectionColor(selectionColor);
            field.setSelectedTextColor(foregroundColor);
            field.setBorder(new LineBorder(borderColor));
        } else if (component instanceof JTextArea) {
            JTextArea area = (JTextArea) component;
            area.setBackground(fieldBackground);
            area.setForeground(foregroundColor);
            area.setCaretColor(foregroundColor);
            area.setSelectionColor(selectionColor);
            area.setSelectedTextColor(foregroundColor);
        } else if (component instanceof JButton) {
            JButton button = (JButton) component;
            button.setUI(new BasicButtonUI());
            button.setBackground(fieldBackground);
            button.setForeground(foregroundColor);
            button.setBorder(new LineBorder(borderColor));
            button.setFocusPainted(false);
            button.setContentAreaFilled(true);
        } else if (component instanceof JToggleButton) {
            JToggleButton button = (JToggleButton) component;
            button.setUI(new BasicButtonUI());
            button.setBackground(fieldBackground);
            button.setForeground(foregroundColor);
            button.setBorder(new LineBorder(borderColor));
            button.setFocusPainted(false);
            button.setContentAreaFilled(true);
        } else if (component instanceof JComboBox) {
            styleComboBox((JComboBox<?>) component);
        } else if (component instanceof JList) {
            JList<?> list = (JList<?>) component;
            list.setBackground(fieldBackground);
            list.setForeground(foregroundColor);
            list.setSelectionBackground(selectionColor);
            list.setSelectionForeground(foregroundColor);
        } else if (component instanceof JTree) {
            JTree tree = (JTree) component;
            tree.setBackground(fieldBackground);
            tree.setForeground(foregroundColor);
        } else if (component instanceof JTable) {
            styleTable((JTable) component);
        } else if (component instanceof JLabel) {
            component.setBackground(backgroundColor);
            component.setForeground(foregroundColor);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                styleComponent(child);
            }
        }
    }

    /**
     * Unlike createComboBox it keeps the combo box's existing UI and only changes colours, font,
     * border and renderer.
     */
    private static void styleComboBox(JComboBox<?> comboBox) {
        comboBox.setBackground(fieldBackground);
        comboBox.setForeground(foregroundColor);
        comboBox.setFont(monoFont);
        comboBox.setBorder(new LineBorder(borderColor));
        comboBox.setOpaque(true);
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                component.setFont(monoFont);
                component.setForeground(foregroundColor);
                component.setBackground(isSelected ? selectionColor : fieldBackground);
                return component;
            }
        });
    }

    /**
     * The chooser opens on the current colour, or black when the text is not a valid hex colour;
     * the choice is written as lowercase "#rrggbb", so red 255, green 128, blue 0 gives "#ff8000".
     */
    private static InputValue editColor(Component parent, InputValue current) {
        Color chosen = JColorChooser.showDialog(parent, "Pick Color", parseColor(current.asText(), Color.BLACK));
        if (chosen == null) {
            return null;
        }
        return new InputValue("COLOR", String.format("#%02x%02x%02x", chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
    }

    /**
     * The spinner starts from the current text, or from now when that is blank or unparseable, and
     * its calendar field is MINUTE; the date-only variant starts at midnight. Both directions of
     * conversion use the system time zone, so the chosen local date and time come back unchanged.
     */
    private static InputValue editDate(Component parent, String label, InputValue current, boolean includeTime) {
        Date initial = includeTime ? toDate(parseDateTime(current.asText())) : toDate(parseDate(current.asText()));
        JSpinner spinner = new JSpinner(new SpinnerDateModel(initial, null, null, Calendar.MINUTE));
        spinner.setFont(monoFont);
        String pattern = includeTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        spinner.setEditor(new JSpinner.DateEditor(spinner, pattern));
        int option = JOptionPane.showConfirmDialog(
                parent,
                spinner,
                (includeTime ? "Edit DateTime: " : "Edit Date: ") + label,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );
        if (option != JOptionPane.OK_OPTION) {
            return null;
        }
        // Sub-second parts are dropped for DATETIME and the time is dropped for DATE, so the
        // stored text has the ISO shapes that parseDate and parseDateTime accept.
        LocalDateTime value = LocalDateTime.ofInstant(((Date) spinner.getValue()).toInstant(), ZoneId.systemDefault());
        return includeTime
                ? new InputValue("DATETIME", dateTimeFormat.format(value.withNano(0)))
                : new InputValue("DATE", dateFormat.format(value.toLocalDate()));
    }

    /**
     * Accepts six or eight hex digits, with or without a leading '#', and reads only the first
     * six, so "#ff8000cc" is read as "ff8000"; any other length or a non-hex digit gives the
     * fallback.
     */
    private static Color parseColor(String text, Color fallback) {
        String normalized = text == null ? "" : text.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        if (normalized.length() == 6 || normalized.length() == 8) {
            try {
                return new Color(Integer.parseUnsignedInt(normalized.substring(0, 6), 16));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static Date toDate(LocalDate value) {
        return Date.from(value.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date toDate(LocalDateTime value) {
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Blank or unparseable text yields today's date instead of an error.
     */
    private static LocalDate parseDate(String text) {
        try {
            return text == null || text.isBlank() ? LocalDate.now() : LocalDate.parse(text.trim(), dateFormat);
        } catch (DateTimeParseException ex) {
            return LocalDate.now();
        }
    }

    private static LocalDateTime parseDateTime(String text) {
        try {
            // Replacing a space with 'T' lets text written with a space between date and time, as
            // the spinner pattern shows it, parse as ISO; blank or bad text yields the current
            // time without nanoseconds.
            String normalized = text == null ? "" : text.trim().replace(' ', 'T');
            return normalized.isBlank() ? LocalDateTime.now().withNano(0) : LocalDateTime.parse(normalized, dateTimeFormat);
        } catch (DateTimeParseException ex) {
            return LocalDateTime.now().withNano(0);
        }
    }

    /**
     * Starting value for each type; types not listed, such as STRING, FILE, DIR and ANY, start as
     * empty text, and LIST and MAP start as empty collections of InputValues.
     */
    private static InputValue defaultValue(String type) {
        switch (type) {
            case "NUMBER":
                return new InputValue(type, Long.valueOf(0));
            case "DECIMAL":
                return new InputValue(type, BigDecimal.ZERO);
            case "BOOLEAN":
                return new InputValue(type, Boolean.FALSE);
            case "DATE":
                return new InputValue(type, dateFormat.format(LocalDate.now()));
            case "DATETIME":
                return new InputValue(type, dateTimeFormat.format(LocalDateTime.now().withNano(0)));
            case "COLOR":
                return new InputValue(type, "#000000");
            case "LIST":
                return new InputValue(type, new LinkedList<InputValue>());
            case "MAP":
                return new InputValue(type, new LinkedHashMap<String, InputValue>());
            default:
                return new InputValue(type, "");
        }
    }

    /**
     * Converts editor text for NUMBER, DECIMAL, BOOLEAN, DATE and DATETIME, letting the exceptions
     * from Long.parseLong and the BigDecimal constructor reach the caller; blank numbers become
     * zero. Dates never fail here, since invalid text becomes today or now through parseDate and
     * parseDateTime. Other types keep the untrimmed text.
     */
    private static Object parseTyped(String type, String text) {
        String value = text == null ? "" : text.trim();
        switch (type) {
            case "NUMBER":
                return value.isBlank() ? Long.valueOf(0) : Long.valueOf(Long.parseLong(value));
            case "DECIMAL":
                return value.isBlank() ? BigDecimal.ZERO : new BigDecimal(value);
            case "BOOLEAN":
                return Boolean.parseBoolean(value);
            case "DATE":
                return dateFormat.format(parseDate(value));
            case "DATETIME":
                return dateTimeFormat.format(parseDateTime(value));
            default:
                return text == null ? "" : text;
        }
    }

    /**
     * Reads JSON text as a LIST or MAP value: blank text gives an empty collection, while text
     * that fails to parse or whose top level is not the expected array or object gives null.
     */
    private static InputValue fromJsonText(String expectedType, String text) {
        if (text == null || text.isBlank()) {
            return defaultValue(expectedType);
        }
        try {
            JsonValue json = new JsonReader().parse(text);
            if ("LIST".equals(expectedType) && json.isArray()) {
                return new InputValue("LIST", listFromJson(json));
            }
            if ("MAP".equals(expectedType) && json.isObject()) {
                return new InputValue("MAP", mapFromJson(json));
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private static LinkedList<InputValue> listFromJson(JsonValue json) {
        LinkedList<InputValue> output = new LinkedList<>();
        // JsonValue keeps its children as a linked chain reached through child and next.
        for (JsonValue child = json.child; child != null; child = child.next) {
            output.add(valueFromJson(child));
        }
        return output;
    }

    /**
     * Keys come from each child's name; a repeated key keeps its first position but takes the
     * later value, as LinkedHashMap.put does.
     */
    private static LinkedHashMap<String, InputValue> mapFromJson(JsonValue json) {
        LinkedHashMap<String, InputValue> output = new LinkedHashMap<>();
        for (JsonValue child = json.child; child != null; child = child.next) {
            output.put(child.name, valueFromJson(child));
        }
        return output;
    }

    /**
     * Maps JSON onto InputValue types: null to empty STRING, booleans to BOOLEAN, integers to
     * NUMBER, other numbers to DECIMAL, arrays to LIST, plain objects to MAP and everything else
     * to STRING.
     */
    private static InputValue valueFromJson(JsonValue json) {
        if (json == null || json.isNull()) {
            return new InputValue("STRING", "");
        }
        if (json.isBoolean()) {
            return new InputValue("BOOLEAN", json.asBoolean());
        }
        if (json.isLong()) {
            return new InputValue("NUMBER", Long.valueOf(json.asLong()));
        }
        if (json.isDouble()) {
            return new InputValue("DECIMAL", BigDecimal.valueOf(json.asDouble()));
        }
        if (json.isArray()) {
            return new InputValue("LIST", listFromJson(json));
        }
        if (json.isObject()) {
            // An object flagged as a DTO carries an explicit type and a wrapped value.
            boolean typedDto = json.getBoolean("__dhubDto", false) && json.has("type");
            if (typedDto) {
                String type = normalizeType(json.getString("type", "STRING"));
                JsonValue value = json.get("value");
                // The wrapped value is read by its JSON shape and then converted to the declared
                // type, so {"__dhubDto":true,"type":"NUMBER","value":"7"} becomes NUMBER holding
                // the text "7"; a missing value gives the type's default.
                return value == null ? defaultValue(type) : valueFromJson(value).convertTo(type);
            }
            return new InputValue("MAP", mapFromJson(json));
        }
        return new InputValue("STRING", json.asString());
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab for use inside a JSON
     * string; other characters are copied as they are, and null is treated as empty text.
     */
    private static String escapeJson(String text) {
        StringBuilder out = new StringBuilder();
        String value = text == null ? "" : text;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Type-tagged value shared by all editors. Scalars hold text, Long, BigDecimal or Boolean;
     * LIST holds a List of InputValue and MAP a LinkedHashMap from String to InputValue, so
     * collections can nest to any depth.
     */
    private static final class InputValue {
        private final String type;
        private final Object value;

        private InputValue(String type, Object value) {
            // Normalising here stores any unknown type name as ANY.
            this.type = normalizeType(type);
            this.value = value;
        }

        /**
         * Returns this when the type already matches; a LIST or MAP target gives an empty
         * collection, and any other target keeps only the text, so NUMBER 5 becomes STRING "5" and
         * a two-item LIST becomes STRING "List(2)".
         */
        private InputValue convertTo(String nextType) {
            String normalized = normalizeType(nextType);
            if (this.type.equals(normalized)) {
                return this;
            }
            if ("LIST".equals(normalized) || "MAP".equals(normalized)) {
                return defaultValue(normalized);
            }
            return new InputValue(normalized, asText());
        }

        /**
         * Collections show as a count summary; a null scalar shows as empty text.
         */
        private String asText() {
            if ("LIST".equals(type) || "MAP".equals(type)) {
                return summary();
            }
            return value == null ? "" : String.valueOf(value);
        }

        /**
         * For scalars it falls back to asText, which only calls back here for collections, so the
         * two never loop.
         */
        private String summary() {
            if ("LIST".equals(type)) {
                return "List(" + listItems().size() + ")";
            }
            if ("MAP".equals(type)) {
                return "Map(" + mapEntries().size() + ")";
            }
            return asText();
        }

        /**
         * Serialises to JSON, recursing through jsonLiteral for nested items: a LIST of NUMBER 1
         * and STRING a"b becomes [1,"a\"b"], and a MAP writes its escaped keys in insertion order.
         */
        private String toJson() {
            if ("LIST".equals(type)) {
                StringBuilder out = new StringBuilder("[");
                boolean first = true;
                for (InputValue item : listItems()) {
                    if (!first) {
                        out.append(',');
                    }
                    out.append(item.jsonLiteral());
                    first = false;
                }
                return out.append(']').toString();
            }
            if ("MAP".equals(type)) {
                StringBuilder out = new StringBuilder("{");
                boolean first = true;
                for (Map.Entry<String, InputValue> entry : mapEntries().entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    out.append('"').append(ProgramRunnerApp.escapeJson(entry.getKey())).append("\":").append(entry.getValue().jsonLiteral());
                    first = false;
                }
                return out.append('}').toString();
            }
            return jsonLiteral();
        }

        /**
         * NUMBER and DECIMAL write their text unquoted, or 0 when blank; BOOLEAN writes true only
         * for "true" in any case; collections recurse into toJson; every other type becomes a
         * quoted, escaped string.
         */
        private String jsonLiteral() {
            switch (type) {
                case "NUMBER":
                    return asText().isBlank() ? "0" : asText();
                case "DECIMAL":
                    return asText().isBlank() ? "0" : asText();
                case "BOOLEAN":
                    return String.valueOf(Boolean.parseBoolean(asText()));
                case "LIST":
                case "MAP":
                    return toJson();
                default:
                    return "\"" + ProgramRunnerApp.escapeJson(asText()) + "\"";
            }
        }

        /**
         * Builds the value handed to the runtime: NUMBER and DECIMAL re-parse their text into Long
         * or BigDecimal, which throws for text that is not a number; BOOLEAN becomes a Boolean;
         * collections become a new LinkedList or LinkedHashMap whose items go through
         * toServiceValue; anything else is its text.
         */
        private Object toJavaValue() {
            switch (type) {
                case "NUMBER":
                    return parseTyped(type, asText());
                case "DECIMAL":
                    return parseTyped(type, asText());
                case "BOOLEAN":
                    return Boolean.parseBoolean(asText());
                case "LIST":
                    LinkedList<Object> list = new LinkedList<>();
                    for (InputValue item : listItems()) {
                        list.add(item.toServiceValue());
                    }
                    return list;
                case "MAP":
                    LinkedHashMap<String, Object> nested = new LinkedHashMap<>();
                    for (Map.Entry<String, InputValue> entry : mapEntries().entrySet()) {
                        nested.put(entry.getKey(), entry.getValue().toServiceValue());
                    }
                    return nested;
                default:
                    return asText();
            }
        }

        /**
         * Looks up ValueType by this value's type name and pairs it with the converted Java value;
         * it is applied to every item nested inside a collection.
         */
        private Object toServiceValue() {
            ValueType valueType = ValueType.valueOf(type);
            return new TypedValue(valueType, toJavaValue());
        }

        /**
         * A value that is not a List reads as a new empty list, so a LIST holding text summarises
         * as "List(0)" and additions to the returned list are not stored.
         */
        private List<InputValue> listItems() {
            return value instanceof List ? (List<InputValue>) value : new LinkedList<>();
        }

        /**
         * Only a LinkedHashMap counts; any other value reads as a new empty map.
         */
        private LinkedHashMap<String, InputValue> mapEntries() {
            return value instanceof LinkedHashMap ? (LinkedHashMap<String, InputValue>) value : new LinkedHashMap<>();
        }
    }

    /**
     * Modal dialog that edits one LIST or MAP as a table plus a form below it. Entries live in the
     * entries list and the table is rebuilt from it after every change; the form's key, value and
     * type fields feed Add and Update, and result stays null unless Save is pressed.
     */
    private static final class CollectionEditor {
        private final JDialog dialog;
        private final boolean mapMode;
        private final List<CollectionEntry> entries = new ArrayList<>();
        private final DefaultTableModel tableModel;
        private final JTable table;
        private final JTextField keyField = createTextField("", 18);
        private final JTextArea valueArea = createTextArea(2, 38);
        private final JComboBox<String> typeBox = createComboBox(typeNames);
        private final JButton browseButton = createButton("...");
        /**
         * Value last loaded from a row or picked through the "..." button, reused by
         * readCurrentValue while its type and text still match the form.
         */
        private InputValue result;
        private InputValue selectedValue;

        private CollectionEditor(Component parent, String label, InputValue current) {
            this.mapMode = "MAP".equals(current.type);
            // APPLICATION_MODAL blocks the application's other windows while open, and
            // setVisible(true) in edit does not return until the dialog is disposed.
            this.dialog = new JDialog(dialogOwner(parent), "Edit " + label + " (" + current.type + ")", Dialog.ModalityType.APPLICATION_MODAL);
            this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.dialog.getContentPane().setBackground(backgroundColor);
            if (mapMode) {
                for (Map.Entry<String, InputValue> entry : current.mapEntries().entrySet()) {
                    entries.add(new CollectionEntry(entry.getKey(), entry.getValue()));
                }
                // Cells are read-only; rows change only through the form buttons.
                tableModel = new DefaultTableModel(new Object[]{"Key", "Type", "Value"}, 0) {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                };
            } else {
                int index = 0;
                for (InputValue value : current.listItems()) {
                    // List entries get their index as key for display only; saveAndClose ignores
                    // keys in list mode.
                    entries.add(new CollectionEntry(String.valueOf(index++), value));
                }
                tableModel = new DefaultTableModel(new Object[]{"#", "Type", "Value"}, 0) {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                };
            }
            table = new JTable(tableModel);
            styleTable(table);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Waits until the selection settles before copying the row into the form.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    loadSelectedRow();
                }
            });
            // setSelectedItem also fires this listener, so code that selects a type and keeps its
            // own selectedValue must set the value after selecting the type, as loadSelectedRow
            // and chooseValue do.
            typeBox.addActionListener(e -> {
                selectedValue = defaultValue(String.valueOf(typeBox.getSelectedItem()));
                valueArea.setText(selectedValue.asText());
            });
            browseButton.addActionListener(e -> chooseValue());
            layoutDialog(label);
            refreshTable();
        }

        /**
         * Builds the dialog, shows it modally and returns the saved value, or null when it was
         * cancelled or closed.
         */
        private static InputValue edit(Component parent, String label, InputValue current) {
            CollectionEditor editor = new CollectionEditor(parent, label, current);
            editor.dialog.setVisible(true);
            return editor.result;
        }

        /**
         * Table in the centre and the form below: headers on row 0, key field, value area, type
         * box and "..." button on row 1, and the button bar across all four columns on row 2.
         */
        private void layoutDialog(String label) {
            JPanel root = createPanel(new BorderLayout(8, 8));
            root.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
            JLabel header = createLabel("Edit " + (mapMode ? "map" : "list") + " entries for " + label + ".", monoFont, foregroundColor);
            root.add(header, BorderLayout.NORTH);

            JScrollPane tableScroll = new JScrollPane(table);
            tableScroll.setPreferredSize(new Dimension(720, 310));
            tableScroll.setBorder(new LineBorder(borderColor));
            styleScrollPane(tableScroll);
            root.add(tableScroll, BorderLayout.CENTER);

            JPanel editor = createPanel(new GridBagLayout());
            GridBagConstraints c = createConstraints();
            c.insets = new Insets(7, 7, 4, 7);
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            editor.add(createLabel(mapMode ? "Key" : "#", monoFont, foregroundColor), c);
            c.gridx = 1;
            editor.add(createLabel("Value", monoFont, foregroundColor), c);
            c.gridx = 2;
            editor.add(createLabel("Type", monoFont, foregroundColor), c);

            c.gridy = 1;
            c.gridx = 0;
            // The key field is editable only for maps; for lists it just shows the selected row's
            // index.
            keyField.setEditable(mapMode);
            keyField.setPreferredSize(new Dimension(144, 30));
            editor.add(keyField, c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            JScrollPane valueScroll = wrapInScrollPane(valueArea);
            valueScroll.setPreferredSize(new Dimension(430, 34));
            editor.add(valueScroll, c);
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            typeBox.setPreferredSize(new Dimension(112, 28));
            editor.add(typeBox, c);
            c.gridx = 3;
            browseButton.setPreferredSize(new Dimension(44, 28));
            editor.add(browseButton, c);

            c.gridy = 2;
            c.gridx = 0;
            c.gridwidth = 4;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 2, 0, 2);
            editor.add(createButtonBar(), c);
            root.add(editor, BorderLayout.SOUTH);

            dialog.setContentPane(root);
            dialog.pack();
            // The minimum is set after pack, so a smaller packed dialog grows to 800 by 560.
            dialog.setMinimumSize(new Dimension(800, 560));
            // Centres over the owner window, or on screen when there is none.
            dialog.setLocationRelativeTo(dialog.getOwner());
        }

        /**
         * Add, Update, Delete and Clear sit on the left, Save and Cancel on the right; Cancel
         * disposes the dialog without setting result.
         */
        private JPanel createButtonBar() {
            JPanel panel = createPanel(new BorderLayout(14, 0));
            JPanel left = createPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
            JPanel right = createPanel(new FlowLayout(FlowLayout.RIGHT, 10, 4));
            JButton add = createButton("Add");
            JButton update = createButton("Update");
            JButton delete = createButton("Delete");
            JButton clear = createButton("Clear");
            JButton save = createButton(mapMode ? "Save Map" : "Save List");
            JButton cancel = createButton("Cancel");
            add.setPreferredSize(new Dimension(76, 30));
            update.setPreferredSize(new Dimension(86, 30));
            delete.setPreferredSize(new Dimension(76, 30));
            clear.setPreferredSize(new Dimension(76, 30));
            save.setPreferredSize(new Dimension(112, 30));
            cancel.setPreferredSize(new Dimension(86, 30));
            add.addActionListener(e -> addEntry());
            update.addActionListener(e -> updateEntry());
            delete.addActionListener(e -> removeEntry());
            clear.addActionListener(e -> resetForm());
            save.addActionListener(e -> saveAndClose());
            cancel.addActionListener(e -> dialog.dispose());
            left.add(add);
            left.add(update);
            left.add(delete);
            left.add(clear);
            right.add(save);
            right.add(cancel);
            panel.add(left, BorderLayout.WEST);
            panel.add(right, BorderLayout.EAST);
            return panel;
        }

        /**
         * Rebuilds every row from entries; list rows show their position, so deleting a row
         * renumbers all rows after it.
         */
        private void refreshTable() {
            tableModel.setRowCount(0);
            for (int i = 0; i < entries.size(); i++) {
                CollectionEntry entry = entries.get(i);
                String key = mapMode ? entry.key : String.valueOf(i);
                tableModel.addRow(new Object[]{key, entry.value.type, entry.value.summary()});
            }
        }

        /**
         * Ignores a cleared selection (-1) or an index past the end of entries.
         */
        private void loadSelectedRow() {
            int row = table.getSelectedRow();
            if (row < 0 || row >= entries.size()) {
                return;
            }
            CollectionEntry entry = entries.get(row);
            keyField.setText(mapMode ? entry.key : String.valueOf(row));
            // The type is selected first because that fires the type box listener, which replaces
            // selectedValue with a default; the row's own value is assigned afterwards.
            typeBox.setSelectedItem(entry.value.type);
            selectedValue = entry.value;
            valueArea.setText(entry.value.asText());
        }

        /**
         * Opens the type's editor for the form value, starting from the picked value converted to
         * the selected type or, when none, from the typed text. Map editors are titled with the
         * key, list editors with "List Item", and cancelling leaves the form unchanged.
         */
        private void chooseValue() {
            String type = normalizeType(String.valueOf(typeBox.getSelectedItem()));
            InputValue current = selectedValue == null ? new InputValue(type, valueArea.getText()) : selectedValue.convertTo(type);
            InputValue chosen = editValue(dialog, mapMode ? keyField.getText() : "List Item", type, current);
            if (chosen == null) {
                return;
            }
            // Same order as in loadSelectedRow, so the type box listener does not overwrite the
            // chosen value.
            typeBox.setSelectedItem(chosen.type);
            selectedValue = chosen;
            valueArea.setText(chosen.asText());
        }

        /**
         * The value picked through the editor is reused only if its type still matches the combo
         * box and the field still shows it. Otherwise the text is parsed fresh, and a parse error
         * shows a message and returns null so the caller aborts.
         */
        private InputValue readCurrentValue() {
            String type = normalizeType(String.valueOf(typeBox.getSelectedItem()));
            if (selectedValue != null && selectedValue.type.equals(type) && selectedValue.asText().equals(valueArea.getText())) {
                return selectedValue;
            }
            try {
                return new InputValue(type, parseTyped(type, valueArea.getText()));
            } catch (RuntimeException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Invalid value", JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        /**
         * List entries are appended at the end; map entries need a non-blank trimmed key but may
         * repeat an existing one, in which case on save the later value wins at the first key's
         * position.
         */
        private void addEntry() {
            InputValue value = readCurrentValue();
            if (value == null) {
                return;
            }
            String key = mapMode ? keyField.getText().trim() : String.valueOf(entries.size());
            if (mapMode && key.isBlank()) {
                JOptionPane.showMessageDialog(dialog, "Key is required.", "Invalid key", JOptionPane.ERROR_MESSAGE);
                return;
            }
            entries.add(new CollectionEntry(key, value));
            refreshTable();
            resetForm();
        }

        /**
         * Replaces the selected entry; the row is selected again because rebuilding the model
         * drops the selection, and that reselection reloads the form from the stored entry.
         */
        private void updateEntry() {
            int row = table.getSelectedRow();
            if (row < 0 || row >= entries.size()) {
                return;
            }
            InputValue value = readCurrentValue();
            if (value == null) {
                return;
            }
            String key = mapMode ? keyField.getText().trim() : String.valueOf(row);
            if (mapMode && key.isBlank()) {
                JOptionPane.showMessageDialog(dialog, "Key is required.", "Invalid key", JOptionPane.ERROR_MESSAGE);
                return;
            }
            entries.set(row, new CollectionEntry(key, value));
            refreshTable();
            table.setRowSelectionInterval(row, row);
        }

        /**
         * Deleting shifts later list rows down by one index and clears the form.
         */
        private void removeEntry() {
            int row = table.getSelectedRow();
            if (row < 0 || row >= entries.size()) {
                return;
            }
            entries.remove(row);
            refreshTable();
            resetForm();
        }

        /**
         * Returns the form to an empty STRING entry; the type is set before selectedValue for the
         * same listener reason as in loadSelectedRow.
         */
        private void resetForm() {
            keyField.setText("");
            typeBox.setSelectedItem("STRING");
            selectedValue = defaultValue("STRING");
            valueArea.setText("");
        }

        /**
         * Builds a new collection from the entries in table order and stores it in result before
         * disposing, which is what lets edit return it.
         */
        private void saveAndClose() {
            if (mapMode) {
                LinkedHashMap<String, InputValue> value = new LinkedHashMap<>();
                for (CollectionEntry entry : entries) {
                    value.put(entry.key, entry.value);
                }
                result = new InputValue("MAP", value);
            } else {
                LinkedList<InputValue> value = new LinkedList<>();
                for (CollectionEntry entry : entries) {
                    value.add(entry.value);
                }
                result = new InputValue("LIST", value);
            }
            dialog.dispose();
        }

        /**
         * A null parent gives an ownerless dialog.
         */
        private static Window dialogOwner(Component parent) {
            return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        }
    }

    /**
     * One editor row: the map key, or the index text for lists, together with its value.
     */
    private static final class CollectionEntry {
        private final String key;
        private final InputValue value;

        private CollectionEntry(String key, InputValue value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Themes the table body and replaces the header renderer with one that builds a new padded,
     * bordered label in the header colour for each header cell.
     */
    private static void styleTable(JTable table) {
        table.setFont(monoFont);
        table.setForeground(foregroundColor);
        table.setBackground(fieldBackground);
        table.setSelectionForeground(foregroundColor);
        table.setSelectionBackground(selectionColor);
        table.setGridColor(borderColor);
        table.getTableHeader().setFont(monoFont);
        table.getTableHeader().setForeground(foregroundColor);
        table.getTableHeader().setBackground(headerColor);
        table.getTableHeader().setOpaque(true);
        table.getTableHeader().setBorder(new LineBorder(borderColor));
        table.getTableHeader().setDefaultRenderer((renderTable, value, isSelected, hasFocus, row, column) -> {
            JLabel header = new JLabel(value == null ? "" : String.valueOf(value));
            header.setFont(monoFont);
            header.setForeground(foregroundColor);
            header.setBackground(headerColor);
            header.setOpaque(true);
            header.setBorder(BorderFactory.createCompoundBorder(new LineBorder(borderColor), BorderFactory.createEmptyBorder(4, 7, 4, 7)));
            return header;
        });
    }
}
