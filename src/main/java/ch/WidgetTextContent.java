package ch;

/**
 * The text part of a widget's content; a content builder may hold one beside the content it
 * builds.
 */
public class WidgetTextContent {
}
