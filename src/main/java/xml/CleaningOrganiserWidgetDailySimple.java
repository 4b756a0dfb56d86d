package xml;

import widget.BaseWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public class CleaningOrganiserWidgetDailySimple extends BaseWidgetProvider {}
