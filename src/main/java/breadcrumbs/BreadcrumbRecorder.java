package breadcrumbs;

/**
 * Records breadcrumbs, each one a string.
 */
public interface BreadcrumbRecorder {

  /**
   * Records one breadcrumb.
   * @param breadcrumb - the breadcrumb to record
   */
  void record(String breadcrumb);
}
