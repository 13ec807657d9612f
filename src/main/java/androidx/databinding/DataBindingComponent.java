package androidx.databinding;

/**
 * The component handed to every binding. No layout here uses instance binding adapters, so it
 * declares nothing.
 */
public interface DataBindingComponent {
}
