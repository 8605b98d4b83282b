// Stand-in data of the four book sites (Book630Site, KanbangSite, MkxsSite, ShushuSite): the books
// of stubs/data/books/<id>.txt, which all four serve under the same ids. A file holds "key: value"
// lines (title, author, category, status 完结 or 连载, hits, added yyyy-mm-dd, intro), then the
// chapters, each a "## heading" line followed by its paragraphs, one a line.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Catalogue {

    static final Comparator<Book> MOST_READ = Comparator.comparingInt((Book b) -> b.hits).reversed();
    static final Comparator<Book> NEWEST = Comparator.comparing((Book b) -> b.added).reversed();

    private static Catalogue loaded;

    /** In id order. */
    final List<Book> books = new ArrayList<>();

    static final class Chapter {
        final String title;
        final List<String> paragraphs = new ArrayList<>();

        Chapter(String title) {
            this.title = title;
        }

        String text() {
            return String.join("\n", paragraphs);
        }
    }

    static final class Book {
        final String id;
        String title, author, category, status, added, intro;
        int hits;
        final List<Chapter> chapters = new ArrayList<>();

        Book(File file) throws IOException {
            id = file.getName().replace(".txt", "");
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("## ")) {
                    chapters.add(new Chapter(line.substring(3).trim()));
                } else if (!chapters.isEmpty() && !line.isBlank()) {
                    chapters.get(chapters.size() - 1).paragraphs.add(line.trim());
                } else if (line.contains(": ")) {
                    String value = line.substring(line.indexOf(": ") + 2).trim();
                    switch (line.substring(0, line.indexOf(": "))) {
                        case "title": title = value; break;
                        case "author": author = value; break;
                        case "category": category = value; break;
                        case "status": status = value; break;
                        case "added": added = value; break;
                        case "intro": intro = value; break;
                        case "hits": hits = Integer.parseInt(value); break;
                        default: break;
                    }
                }
            }
        }

        boolean finished() {
            return "完结".equals(status);
        }

        /** Chapter n, counted from 1, or null. */
        Chapter chapter(int n) {
            return n >= 1 && n <= chapters.size() ? chapters.get(n - 1) : null;
        }

        /** The cover: a plain placeholder, one colour a book. */
        byte[] cover() throws IOException {
            return SiteKit.image(90, 120, "cover-" + id, "png");
        }
    }

    static synchronized Catalogue get() throws IOException {
        if (loaded == null) {
            Catalogue catalogue = new Catalogue();
            File[] files = new File(StubServers.dataDir(), "books").listFiles((dir, name) -> name.endsWith(".txt"));
            Arrays.sort(files);
            for (File file : files) {
                catalogue.books.add(new Book(file));
            }
            loaded = catalogue;
        }
        return loaded;
    }

    /** The book of that id, or null. */
    Book book(String id) {
        for (Book book : books) {
            if (book.id.equals(id)) {
                return book;
            }
        }
        return null;
    }

    /** The books that pass the filter, in the given order. */
    List<Book> list(Predicate<Book> filter, Comparator<Book> order) {
        return books.stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    /** The categories, in id order of their first book. */
    Set<String> categories() {
        return books.stream().map(b -> b.category).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The books whose title (inTitle) or author (inAuthor) holds the word, most read first; none for a blank word. */
    List<Book> search(String word, boolean inTitle, boolean inAuthor) {
        if (word == null || word.isBlank()) {
            return new ArrayList<>();
        }
        String w = word.trim();
        return list(b -> inTitle && b.title.contains(w) || inAuthor && b.author.contains(w), MOST_READ);
    }

    /** Page number page (from 1) of items, size items a page. */
    static <T> List<T> page(List<T> items, int page, int size) {
        int from = (page - 1) * size;
        return from < 0 || from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(from + size, items.size()));
    }

    static int pageCount(int count, int size) {
        return Math.max(1, (count + size - 1) / size);
    }

    /**
     * The text cut into parts of about size characters, as the sites page a long chapter. A cut
     * never falls next to a line break, so the parts joined with nothing between them (as the
     * sources join the pages of a chapter) give the text back.
     */
    static List<String> parts(String text, int size) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(start + size, text.length());
            while (end < text.length() && (text.charAt(end) == '\n' || text.charAt(end - 1) == '\n')) {
                end++;
            }
            parts.add(text.substring(start, end));
            start = end;
        }
        return parts;
    }
}
