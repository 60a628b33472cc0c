package norrovex.gui;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.ProtocolEvent.EventType;
import norrovex.model.ProtocolListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Draws a schematic of a {@link Protocol}.
 */
public class ProtocolSchematicPanel extends JPanel implements ProtocolListener {

    private static final long serialVersionUID = 1L;

    /**
     * The baseline of the title; the events are laid out below it.
     */
    private static final int HEIGHT_OFFSET = 30;

    private static final Font TITLE_FONT = new Font(
            Font.SANS_SERIF, Font.BOLD, 18);

    private static final Font BOLD_FONT = new Font(
            Font.SANS_SERIF, Font.BOLD, 14);
    private static final Font PLAIN_FONT = new Font(
            Font.SANS_SERIF, Font.PLAIN, 14);
    private static final Font ITALIC_FONT = new Font(
            Font.SANS_SERIF, Font.ITALIC, 14);
    private static final Font BOLD_ITALIC_FONT = new Font(
            Font.SANS_SERIF, Font.BOLD | Font.ITALIC, 14);

    /**
     * The protocol whose schematic is drawn.
     */
    private Protocol protocol;

    /**
     * A list with the lines along which the chemical modifiers added to the
     * protocol are drawn. This is needed to prevent overlapping of chemical
     * modifiers.
     */
    private final List<List<ProtocolEvent>> modifierLines =
            new ArrayList<List<ProtocolEvent>>();

    public ProtocolSchematicPanel(Protocol p) {
        this();
        setProtocol(p);
    }

    public ProtocolSchematicPanel() {
        super();
        final Dimension minimumSize = new Dimension(100, 120);
        this.setMinimumSize(minimumSize);
        this.setPreferredSize(minimumSize);
        this.setSize(minimumSize);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        final Graphics2D g2 = (Graphics2D) g;
        // White background
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        if (protocol == null) {
            return;
        }

        // Print the name of the experiment in the title
        g2.setColor(Color.BLACK);
        g2.setFont(TITLE_FONT);
        g2.drawString(protocol.getExperimentName(), 10, HEIGHT_OFFSET);

        int x = 10;

        // Both maps are filled only by the first pass; the modifier pass depends on it having run
        // first.
        final Map<ProtocolEvent, Integer> startXMap =
                new HashMap<ProtocolEvent, Integer>();
        final Map<ProtocolEvent, Integer> endXMap =
                new HashMap<ProtocolEvent, Integer>();

        // First draw elements that are not chemical modifiers. Thereby we fill
        // the startXMap and endXMap structures.
        for (final ProtocolEvent e : protocol.events) {
            final EventType eventType = e.getType();
            if (eventType != EventType.CHEMICAL_MODIFIER) {
                startXMap.put(e, x);
            }

            switch (eventType) {
            case NONE:
                if (e.getDescription().length() > 0) {
                    x = drawArrow(g2, e.getDescription(), "(" + e.getDuration()
                            + " s)", x) + 10;
                }
                // An empty-description NONE event draws nothing, so its start and end X are equal
                // and modifiers inside it map to a single point.
                endXMap.put(e, x);
                break;
            case ELECTRICAL:
                x = drawBox(g2, e.getDescription(), "", e.getFrequency() + " "
                        + e.getDuration() + "s", x) + 10;
                break;
            case CHEMICAL_STIMULUS:
                x = drawBox(g2, e.getDescription(), e.getChemical(),
                        e.getDuration() + "s", x) + 10;
                break;
            case CHEMICAL_MODIFIER:
                // Skip this for now
                break;
            default:
                throw new RuntimeException("Unknown stimulus");
            }

            if (eventType != EventType.CHEMICAL_MODIFIER && x > startXMap.get(e)) {
                // Subtract the 10 px gap so the end X is the right edge of the drawn shape, not
                // the start of the next one; an event that drew nothing keeps its end X.
                endXMap.put(e, x - 10);
            }
        }

        // Now draw the chemical modifiers
        for (final ProtocolEvent e : protocol.events) {
            final EventType eventType = e.getType();
            if (eventType != EventType.CHEMICAL_MODIFIER) {
                continue;
            }

            final double startTime = e.getStartTime();
            final double endTime = e.getStartTime() + e.getDuration();
            // If no event covers the modifier's start or end time, these defaults of 0 and 100 are
            // used.
            int modifierStartX = 0;
            int modifierEndX = 100;

            // Determine the X coordinate of the beginning of the modifier
            for (final ProtocolEvent event : startXMap.keySet()) {
                final double eventStartTime = event.getStartTime();
                final double eventEndTime = eventStartTime + event.getDuration();

                if (startTime >= eventStartTime && startTime <= eventEndTime) {
                    final int eventStartX = startXMap.get(event);
                    final int eventEndX = endXMap.get(event);
                    final int eventWidth = eventEndX - eventStartX;
                    // Linear map from time to pixels inside the covering event. Example: event at
                    // x 10 to 172, start 0 s, duration 10 s; a modifier starting at 5 s gets 10 +
                    // 5 * 162 / 10 = 91. A zero-duration event divides by zero here.
                    modifierStartX = (int) (
                            // X coord of the beginning of the other stimulus
                            eventStartX
                                    // + offset inside the other event
                                    + (startTime - eventStartTime)
                                            * eventWidth
                                            / event.getDuration());
                    break;
                }
            }

            // Determine the X coordinate of the end of the modifier
            for (final ProtocolEvent event : endXMap.keySet()) {
                final double eventStartTime = event.getStartTime();
                final double eventEndTime = eventStartTime + event.getDuration();

                if (endTime >= eventStartTime && endTime <= eventEndTime) {
                    final int eventStartX = startXMap.get(event);
                    final int eventEndX = endXMap.get(event);
                    final int eventWidth = eventEndX - eventStartX;
                    // Measured back from the event's right edge, so a modifier ending exactly at
                    // the event end lands on eventEndX.
                    modifierEndX = (int) (
                            eventEndX
                                    - (eventEndTime - endTime)
                                            * eventWidth
                                            / event.getDuration());
                    break;
                }
            }

            // Get the line on which to draw this
            int modifierLine = 0;
            for (final List<ProtocolEvent> line : modifierLines) {
                if (line.contains(e)) {
                    break;
                }
                modifierLine++;
            }


            drawModifierBox(g2,
                    e.getDescription() + " " + e.getChemical() + " "
                    + e.getDuration() + "s",
                    modifierStartX, modifierEndX, modifierLine);
        }
    }

    /**
     * @return the x coordinate of the end of the event.
     */
    private int drawArrow(Graphics2D g2,
            String description, String duration, int x) {
        g2.setColor(Color.BLACK);
        final int liney = HEIGHT_OFFSET + 34;
        g2.fillRect(x, liney + 4, 150, 5);
        g2.fillPolygon(
                new int[] {x+150, x+150+12, x+150},
                new int[] {liney, liney+6, liney+12},
                3);
        // Now draw text
        // First get the correct font metrics
        g2.setFont(BOLD_ITALIC_FONT);
        FontMetrics fontMetrics = g2.getFontMetrics();
        int w1 = fontMetrics.stringWidth(description + " ");
        g2.setFont(ITALIC_FONT);
        fontMetrics = g2.getFontMetrics();
        int w2 = fontMetrics.stringWidth(duration);
        final int w = w1 + w2;
        // Draw text
        g2.setFont(BOLD_ITALIC_FONT);
        // Text is centred over the full 162 px (150 px shaft plus 12 px head); the duration starts
        // where the bold description's width ends.
        g2.drawString(description + " ", x + (162 - w) / 2, liney+2);
        g2.setFont(ITALIC_FONT);
        g2.drawString(duration, x + (162-w)/2 + w1, liney+2);

        // 150 px shaft plus 12 px arrow head.
        return x + 162;
    }

    /**
     * @return the x coordinate of the end of the event.
     */
    private int drawBox(Graphics2D g2,
            String title, String subtitle1, String subtitle2, int x) {
        // Correct font metrics
        g2.setFont(BOLD_FONT);
        FontMetrics fontMetrics = g2.getFontMetrics();
        int boldFontWidth = fontMetrics.stringWidth(title);
        int boldFontHeight = fontMetrics.getHeight();
        g2.setFont(PLAIN_FONT);
        fontMetrics = g2.getFontMetrics();
        int plainWidth = fontMetrics.stringWidth(subtitle1);
        g2.setFont(ITALIC_FONT);
        fontMetrics = g2.getFontMetrics();
        int italicFontWidth = fontMetrics.stringWidth(subtitle2);
        int italicFontHeight = fontMetrics.getHeight();

        final int width =
                Math.max(Math.max(boldFontWidth, plainWidth), italicFontWidth);
        final int height = 60;

        final int y = HEIGHT_OFFSET + 10;

        // 20 px padding on each side of the widest of the three strings.
        final Rectangle r = new Rectangle(x, y, width + 40, height);

        // Draw the actual box
        g2.setColor(Color.BLACK);
        g2.fillRect(r.x, r.y, r.width, 20);
        g2.setColor(Color.GRAY);
        g2.fillRect(r.x, y + 20, r.width, 20);
        g2.setColor(Color.BLACK);
        g2.drawRect(r.x, r.y, r.width, r.height);

        // Draw bold text in the header
        g2.setColor(Color.WHITE);
        g2.setFont(BOLD_FONT);
        g2.drawString(title, r.x + (r.width-boldFontWidth)/2,
                y + 10 + boldFontHeight / 2);

        // Draw plain text in the 2nd line
        g2.setFont(PLAIN_FONT);
        g2.setColor(Color.BLACK);
        // Uses the italic font height for the plain line's baseline; the fonts share a size.
        g2.drawString(subtitle1, r.x + (r.width-plainWidth)/2,
                y + 30 + italicFontHeight / 2);

        // Draw italic text in the 3rd line
        g2.setFont(ITALIC_FONT);
        g2.drawString(subtitle2, r.x + (r.width-italicFontWidth)/2,
                y + 50 + italicFontHeight/2);

        return r.x + r.width;
    }

    /**
     * @param line Modifiers are drawn on seperate lines. This current line
     *             number is used to draw this one a line under the previous
     *             one.
     */
    private void drawModifierBox(Graphics2D g2,
            String description, int x1, int x2, int line) {
        // Correct font metrics
        g2.setFont(PLAIN_FONT);
        FontMetrics fontMetrics = g2.getFontMetrics();
        int plainFontWidth = fontMetrics.stringWidth(description);
        int plainFontHeight = fontMetrics.getHeight();

        // Modifier rows start 80 px below the title baseline and are 30 px apart, matching the 30
        // px per line added to the panel height.
        final Rectangle r = new Rectangle(x1,
                HEIGHT_OFFSET + 80 + line * 30, x2 - x1, 20);

        // Draw the actual box
        g2.setColor(Color.GRAY);
        g2.fillRect(r.x, r.y, r.width, r.height);
        g2.setColor(Color.BLACK);
        g2.drawRect(r.x, r.y, r.width, r.height);

        g2.setFont(PLAIN_FONT);
        g2.setColor(Color.BLACK);
        // Centred horizontally; when the text is wider than the box, the x offset goes negative
        // and the text overflows both edges. The baseline sits as in drawBox's 20 px header.
        g2.drawString(description, r.x + (r.width-plainFontWidth)/2,
                r.y + 10 + plainFontHeight / 2);

    }

    /**
     * Moves the listener from the old protocol to the new one, so only the shown protocol triggers
     * repaints. Null clears the schematic.
     */
    public void setProtocol(Protocol p) {
        // Unregister from previous protocol
        if (protocol != null) {
            protocol.removeProtocolListener(this);
        }

        protocol = p;

        // Register for updates to new protocol
        if (protocol != null) {
            protocol.addProtocolListener(this);
        }

        // Redraw everything
        protocolUpdated();
    }

    /**
     * Lines must be recomputed before repainting, because paint only reads modifierLines.
     */
    @Override
    public void protocolUpdated() {
        adjustModifierLines();
        repaint();
    }

    /**
     * Puts the chemical modifiers in {@link Protocol} in lines. It ensures that
     * chemical modifiers don't overlap.
     */
    private void adjustModifierLines() {
        modifierLines.clear();

        if (protocol != null) {
            // Add the chemical modifiers
            for (final ProtocolEvent e : protocol.events) {
                if (EventType.CHEMICAL_MODIFIER != e.getType()) continue;

                // Try to put this Event on one of the previous 'lines'
                boolean placeFound = false;
                for (final List<ProtocolEvent> line : modifierLines) {
                    final ProtocolEvent prevEvent = line.get(line.size() - 1);
                    final double prevEndTime =
                            prevEvent.getStartTime() + prevEvent.getDuration();

                    if (e.getStartTime() >= prevEndTime) {
                        line.add(e);
                        placeFound = true;
                        break;
                    }
                }
                if (!placeFound) {
                    final List<ProtocolEvent> line =
                            new ArrayList<ProtocolEvent>();
                    line.add(e);
                    modifierLines.add(line);
                }
            }
        }

        // Adjust dimension
        final Dimension minimumSize = new Dimension(100, 120 + modifierLines.size() * 30);
        this.setMinimumSize(minimumSize);
        this.setPreferredSize(minimumSize);
        this.setSize(minimumSize);
        this.revalidate();
    }
}
