/**
 * Runnable that calls SearchScreen.runSearch with the SearchScreen it was constructed with.
 */
final class LoaderRunnable implements Runnable
{
    private final SearchScreen search;

    LoaderRunnable(SearchScreen search)
    {
        this.search = search;
    }

    public final void run()
    {
        SearchScreen.runSearch(this.search);
    }
}
