package androidx.databinding;

/**
 * The mapper DataBindingUtil creates. It joins the app's mapper, which brings the base adapters
 * mapper with it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.jallevia.myapk.framework.DataBinderMapperImpl());
  }
}
