package breadcrumbs;

/**
 * Implementations are handed the {@link BreadcrumbRecorder} to record their breadcrumbs with.
 */
public interface BreadcrumbRegistrar {

  /**
   * Registers the recorder that breadcrumbs are recorded with from now on.
   * @param recorder - the recorder to use
   */
  void register(BreadcrumbRecorder recorder);
}
