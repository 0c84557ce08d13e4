/*
 * Manages book data for the reader through one shared instance: reading state and bookmarks kept
 * as JSON in preferences, a file cache of book details, related-book lists and chapter text under
 * BOOK_PATH, and requests to a book API. Each pull or query method builds a request address that
 * names a server handler, sometimes with a salt and token from TokenUtil, and passes it to handle
 * or handleBackground with the posted parameters and an IHttpJsonConvert. The convert turns the
 * response text into model objects with Gson or ReflectionUtil and often also writes the file
 * cache and the BookHSQLDataMan database. In handleBackground a null convert result reaches the
 * listener as a failure. The chapter and book files written here are the ones the getCache and
 * exist methods read back, so their file names must stay in step.
 */
package com.tormevex.tbook.online.data;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tormevex.a.TokenUtil;
import com.tormevex.base.ETApplication;
import com.tormevex.base.ETMan;
import com.tormevex.base.http.DownloadRunnableBackTask;
import com.tormevex.base.http.DownloadResponse;
import com.tormevex.base.http.EToolLog;
import com.tormevex.base.http.HttpHandleListener;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.HttpResponses;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.http.SwUrlGenerator;
import com.tormevex.base.http.ThreadHelper;
import com.tormevex.base.util.AndroidUtils;
import com.tormevex.base.util.EncryptUtil;
import com.tormevex.base.util.ReflectionUtil;
import com.tormevex.base.util.XiaoYouLog;
import com.tormevex.tbook.online.BookCategoryItem;
import com.tormevex.tbook.online.RelativeKeywords;
import com.tormevex.tbook.online.TxtBookPageParserUtils;
import com.tormevex.tbook.online.db.BookHSQLDataMan;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Singleton data manager; obtain it only through getBookDataMan, since the constructor is private.
 */
public class BookDataMan extends SuperDataMan {

	/**
	 * Created lazily and assigned only inside the synchronized getBookDataMan.
	 */
	private static BookDataMan bookDataMan;
	/**
	 * Root of the file cache; each book gets a subdirectory named after its id, holding its detail
	 * file, related-book file and one file per chapter.
	 */
	public static final String BOOK_PATH = "/sdcard/readerapp/txtbook/book";

	private BookDataMan() {
	}

	/**
	 * Empties the cache root but keeps the root directory itself; each entry is removed
	 * recursively through deleteFile.
	 */
	public void deleteCache() {
		File file = new File(BOOK_PATH);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				deleteFile(f);
			}
		}
	}

	/**
	 * Deletes depth first, because File.delete removes a directory only when it is empty;
	 * listFiles returns null for a plain file, which ends the recursion there.
	 */
	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 上次阅读的书
	 * 
	 */
	public void putCacheLastIndexBook(BooksList book) {
		// The whole BooksList is stored under one key, so each call replaces the book saved
		// before.
		savePref("config_book_index", ETMan.getMananger().getGson().toJson(book));
	}

	public void setFirstDefaultBookIndex(int index) {
		savePref("config_book_index_default", index);
	}

	/**
	 * True while the stored value is 0, which includes the state before setFirstDefaultBookIndex
	 * was ever called, since the default is 0; after setFirstDefaultBookIndex(1) it returns false.
	 */
	public boolean isFirstDefaultBookIndex() {
		return getPref("config_book_index_default", 0) == 0;
	}

	public BooksList getCacheLastIndexBook() {
		// The "{}" default makes Gson return an empty BooksList with default fields instead of
		// null when nothing has been saved yet.
		String str = getPref("config_book_index", "{}");
		return ETMan.getMananger().getGson().fromJson(str, BooksList.class);
	}

	/**
	 * 获取网络书籍信息
	 * 
	 * @param bookId
	 */
	public BookInfo getBookInfo(String bookId) {
		// Key is the prefix plus the id, so book "42" reads "config_book_bookinfo_42";
		// getlocalBookInfo reads the same key and gives the same result.
		String str = getPref("config_book_bookinfo_" + bookId, "{}");
		return ETMan.getMananger().getGson().fromJson(str, BookInfo.class);
	}

	public BookInfo getlocalBookInfo(String bookId) {
		String str = getPref("config_book_bookinfo_" + bookId, "{}");
		return ETMan.getMananger().getGson().fromJson(str, BookInfo.class);
	}

	/**
	 * Writes a new BookInfo holding only chapterIndex and begin, replacing the whole entry stored
	 * for that book.
	 */
	public void saveBookInfo(String bookId, int chapterIndex, int begin) {
		BookInfo info = new BookInfo();
		info.setChapterIndex(chapterIndex);
		info.setBegin(begin);
		savePref("config_book_bookinfo_" + bookId, ETMan.getMananger().getGson().toJson(info));
	}

	/** Stores the book's row, or updates it. */
	public void saveUpdateBook(Book book) {
		BookHSQLDataMan.getDbDataManager().saveBook(book);
	}

	/** Stamps the book's last read time. */
	public void updateBookReadHistory(String bookId) {
		// Long.valueOf throws NumberFormatException when bookId is not a number.
		BookHSQLDataMan.getDbDataManager().updateReadTime(Long.valueOf(bookId));
	}

	/**
	 * 标记当前位置到书中
	 * 
	 * @param bookId
	 * @param chapterIndex
	 * @param begin
	 */
	public void markBookPosition(final String bookId, final int chapterIndex, final int begin) {
		// The record is written on a new thread so the caller returns at once; only the database
		// call sits inside the try, and its exceptions are logged with their message rather than
		// passed back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BooksList record = new BooksList();
				record.setBookId(Integer.parseInt(bookId));
				record.setBegin(begin);
				record.setChapterIndex(chapterIndex);
				record.setTime(System.currentTimeMillis());
				try {
					BookHSQLDataMan.getDbDataManager().markBookPosition(record);
				} catch (Exception e) {
					EToolLog.d(this, "markBookPosition:" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Bookmarks are stored per book as a JSON array; Gson parses it into a raw List of maps, which
	 * is wrapped under "datas" because ReflectionUtil.fillMapByReflect takes a map. A missing or
	 * empty entry gives an empty list, not null.
	 */
	public List<BookMark> getBookMarks(String bookId) {
		String str = getPref("bookmarks_ids_" + bookId, "");
		List<BookMark> books = new ArrayList<BookMark>();
		if (!TextUtils.isEmpty(str)) {
			List list = ETMan.getMananger().getGson().fromJson(str, List.class);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("datas", list);
			books = (List<BookMark>) ReflectionUtil.fillMapByReflect(BookMark.class, map);
		}
		return books;
	}

	/**
	 * A mark matches only when both chapterIndex and begin are equal; the label and time are not
	 * compared.
	 */
	public boolean containBookMarks(String bookId, int chapterIndex, int begin) {
		boolean contains = false;
		List<BookMark> book = getBookMarks(bookId);
		for (BookMark b : book) {
			int index = b.getChapterIndex();
			int bg = b.getBegin();
			if (chapterIndex == index && begin == bg) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Removes at most the first matching mark, and saves the list back even when nothing matched.
	 */
	public void removeBookMarks(String bookId, int chapterIndex, int begin) {
		List<BookMark> book = getBookMarks(bookId);
		for (int i = 0; i < book.size(); i++) {
			BookMark b = book.get(i);
			int index = b.getChapterIndex();
			int bg = b.getBegin();
			if (chapterIndex == index && begin == bg) {
				// The break stops the index loop right after the removal, so the shifted positions
				// are never read.
				book.remove(b);
				break;
			}
		}

		saveBookMarks(bookId, book);
	}

	/**
	 * No id is assigned on this path, unlike saveBookMark.
	 */
	public void addBookMarks(String bookId, String labHTML, int chapterIndex, int begin) {
		// Duplicate places are ignored: if a mark already exists at this chapter and offset the
		// call returns without writing.
		if (containBookMarks(bookId, chapterIndex, begin))
			return;
		List<BookMark> book = getBookMarks(bookId);
		BookMark mark = new BookMark();
		mark.setChapterIndex(chapterIndex);
		mark.setBegin(begin);
		mark.setLabel(labHTML);
		mark.setTime(System.currentTimeMillis());
		book.add(mark);
		saveBookMarks(bookId, book);
	}

	/**
	 * Saves a bookmark of its subject book, unless that place is marked already.
	 * 
	 * @return the saved mark, or null
	 */
	public synchronized BookMark saveBookMark(BookMark mark) {
		if (mark.getSubject() == null)
			return null;
		// The subject's id becomes the preference key, so getBookMarks(String.valueOf(id)) sees
		// this mark.
		String bookId = String.valueOf(mark.getSubject().getId());
		if (containBookMarks(bookId, mark.getChapterIndex(), mark.getBegin()))
			return null;
		List<BookMark> marks = getBookMarks(bookId);
		// The new id is one more than the highest existing id, with 1 as the minimum: marks with
		// ids 1 and 4 give 5, and an empty list gives 1.
		long id = 1;
		for (BookMark m : marks) {
			id = Math.max(id, m.getId() + 1);
		}
		mark.setId(id);
		mark.setTime(System.currentTimeMillis());
		marks.add(mark);
		saveBookMarks(bookId, marks);
		return mark;
	}

	/** @return how many marks were removed */
	public synchronized int deleteBookMark(String bookId, long id) {
		List<BookMark> marks = getBookMarks(bookId);
		int before = marks.size();
		for (int i = marks.size() - 1; i >= 0; i--) {
			if (marks.get(i).getId() == id)
				marks.remove(i);
		}
		saveBookMarks(bookId, marks);
		return before - marks.size();
	}

	private void saveBookMarks(String bookId, List<BookMark> book) {
		// Replaces the whole stored list; an empty list is saved as "[]", which getBookMarks reads
		// back as an empty list.
		String bookJson = ETMan.getMananger().getGson().toJson(book);
		savePref("bookmarks_ids_" + bookId, bookJson);
	}

	/**
	 * 从互联网上下载书籍
	 * 
	 * @param bookId
	 */
	public void pullBookByBookId(final Long bookId, final HttpModuleHandleListener listener) {
		// The posted parameters are an empty Book, and the response is turned into a result by
		// BookDetailsConvert.
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=BJDuShuQueryDetailBookWithCatalogTHandler&id=" + bookId;

		// The salt is the current time in milliseconds, so the token is different on every
		// request; the token is computed from the book id and this salt.
		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(bookId);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		handle(s, book, listener, new BookDetailsConvert(this, bookId));
	}

	/**
	 * 从互联网上下载书籍
	 * 
	 * @param bookId
	 */
	public void pullBookByBookIdWithBackground(final Long bookId, final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=BJDuShuQueryDetailBookWithCatalogTHandler&id=" + bookId;

		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(bookId);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		// Same request as pullBookByBookId, but sent through handleBackground, so a null from this
		// convert reaches the listener as onFail.
		handleBackground(s, book, listener, new IHttpJsonConvert() {
			@SuppressWarnings({ "rawtypes" })
			@Override
			public Object convert(String jsonData) {
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					String datas = jsonObject.getString("datas");
					// The "datas" field arrives as a string; it is Base64-decoded first and then
					// decrypted, which yields JSON text.
					String decryptDatas = EncryptUtil.decrypt(EncryptUtil.decodeBase64(datas));

					// The decrypted text is put back as a JSON object, so the saved document is
					// plain JSON whose datas is an object, the shape getCacheBook parses as
					// BookData.
					jsonObject.put("datas", new JSONObject(decryptDatas));

					String saveData = jsonObject.toString();

					BookData bookData = ETMan.getMananger().getGson().fromJson(saveData, BookData.class);

					// Caches the decrypted document under the book's directory before the database
					// status is changed.
					getBookDataMan().putCacheBook(String.valueOf(bookId), saveData);

					BookHSQLDataMan.getDbDataManager().updateBookStatus(bookId, Book.STATUS_CHAPTER_SUCCESS);

					return bookData;
				} catch (Exception e) {
				}

				// Any exception in the steps above, such as bad JSON or a failed decryption, ends
				// here with null, and the steps after the failing one are not done.
				return null;
			}
		});
	}

	/**
	 * Sends the id string as given and computes the token over the whole string; each returned
	 * book's content is updated in the database, and null is returned if parsing fails.
	 */
	public void pullMultiBookByIds(final String ids, final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=BJDuShuQueryMultiDetailBookTHandler&ids=" + ids;

		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(ids);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		handle(s, book, listener, new IHttpJsonConvert() {
			@SuppressWarnings({ "rawtypes" })
			@Override
			public Object convert(String jsonData) {
				try {
					Map<String, Object> map = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					List<Book> books = (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);
					for (Book bk : books) {
						BookHSQLDataMan.getDbDataManager().updateBookContent(bk);
					}
					return books;
				} catch (Exception e) {
				}

				return null;
			}
		});
	}

	/**
	 * Same multi-book request through another handler, and it also compares each returned book
	 * with the stored favorites to set its new-message flag.
	 */
	public void pullMultiBookByIds2(final String ids, final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryMultiDetailBookHandler&ids=" + ids;

		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(ids);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		handle(s, book, listener, new IHttpJsonConvert() {
			@SuppressWarnings({ "rawtypes" })
			@Override
			public Object convert(String jsonData) {
				try {
					Map<String, Object> map = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					List<Book> books = (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);
					List<Book> dbBooks = BookHSQLDataMan.getDbDataManager().listFavoriteSimpleBook();
					// Favorites are indexed by id, so each returned book is matched with one
					// lookup.
					Map<Long, Book> bookMap = new HashMap<Long, Book>();
					for (Book db : dbBooks) {
						bookMap.put(db.getId(), db);
					}
					for (Book bk : books) {
						// Books not among the favorites get 0. A favorite keeps its stored type,
						// except that a stored 0 becomes 1 when the server's updateTime is newer:
						// stored 100 against server 200 gives 1 and a background reload.
						int msgType = 0;
						Book b2 = bookMap.get(bk.getId());
						if (b2 != null) {
							msgType = b2.getNewMsgType();
							if (b2.getNewMsgType() == 0) {
								try {
									if (b2.getUpdateTime() < bk.getUpdateTime()) {
										// marked as updated even when the background reload fails
										msgType = 1;
										backLoadUpdate(bk);
									}

								} catch (Exception e) {
								}
							} else {
								try {
									if (b2.getUpdateTime() < bk.getUpdateTime()) {
										// A favorite that already had a nonzero type keeps it, but
										// is still reloaded in the background when the server copy
										// is newer.
										backLoadUpdate(bk);
									}

								} catch (Exception e) {
								}
							}
						}
						// The flag is set on the server's book before the database update, so the
						// stored row carries it.
						bk.setNewMsgType(msgType);
						BookHSQLDataMan.getDbDataManager().updateBookContent(bk);
					}
					return books;
				} catch (Exception e) {
				}

				return null;
			}
		});
	}

	/**
	 * The listener ignores both outcomes, so the reload has effect only through the cache file and
	 * the database status written in pullBookByBookIdWithBackground's convert.
	 */
	final void backLoadUpdate(final Book bk) {
		getBookDataMan().pullBookByBookIdWithBackground(bk.getId(), new HttpModuleHandleListener() {

			@Override
			public void onFail(Object input, String faliReason) {
			}

			@Override
			public void onComplete(Object input, Object output) {
			}
		});
	}

	/**
	 * 从互联网上下载相关书籍
	 * 
	 * @param bookId
	 */
	public void pullRelevantBookByBookId(final Long bookId, final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=BJDuShuQueryRelevantBookTHandler&id=" + bookId;

		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(bookId);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		// On a parse failure this convert returns an empty list instead of null.
		handle(s, book, listener, new IHttpJsonConvert() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object convert(String jsonData) {
				try {
					Map<String, Object> map = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					return (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);
				} catch (Exception e) {
				}
				return new ArrayList<Book>();
			}
		});
	}

	/**
	 * Sends no id or token; the convert returns null when parsing fails.
	 */
	public void pullNovelReaderDefaultIndexBooks(final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryDefaultBooksNovelReaderHandler";
		handle(s, book, listener, new IHttpJsonConvert() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object convert(String jsonData) {
				List<Book> books = null;
				try {
					Map<String, Object> map = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					books = (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);

				} catch (Exception e) {
				}
				return books;
			}
		});
	}

	/**
	 * Same as pullNovelReaderDefaultIndexBooks except for the handler name.
	 */
	public void pullDefaultIndexBooks(final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryDefaultBooksHandler";
		handle(s, book, listener, new IHttpJsonConvert() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object convert(String jsonData) {
				List<Book> books = null;
				try {
					Map<String, Object> map = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					books = (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);

				} catch (Exception e) {
				}
				return books;
			}
		});
	}

	/**
	 * 从互联网上下载章节
	 * 
	 * @param bookId
	 */
	public void pullBookChapterByNewUrl(final Long bookId, final Long chapterId, final HttpModuleHandleListener listener) {
		Book book = new Book();

		// The token here is computed from the chapter id, not the book id.
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuNewDetailBookChapterTHandler&id=" + chapterId;
		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(chapterId);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		handle(s, book, listener, new IHttpJsonConvert() {

			@Override
			public Object convert(String jsonData) {
				try {
					BookChapterData bookContent = new BookChapterData();
					// The response is parsed directly as a BookChapter and wrapped in a new
					// BookChapterData, so the listener gets the same type as the encrypted chapter
					// request.
					BookChapter bookChapter = ETMan.getMananger().getGson().fromJson(jsonData, BookChapter.class);
					bookContent.setDatas(bookChapter);

					String content = bookContent.getDatas().getContent();
					// Empty content is returned without cleaning or caching; non-empty content is
					// cleaned before it is returned and cached.
					if (!TextUtils.isEmpty(content)) {
						content = TxtBookPageParserUtils.cleanBookContent(content);
						bookContent.getDatas().setContent(content);
						// The file write and the download record happen on another thread, so the
						// caller can receive the content before isExistBookChapterCache sees the
						// file.
						ThreadHelper.run(new ThreadHelper.BackThreadListener() {
							@Override
							public void background() {
								getBookDataMan().putCacheChapterContent(String.valueOf(bookId), chapterId, bookContent.getDatas().getContent());
								BookHSQLDataMan.getDbDataManager().insertBookDownload(bookId, chapterId);
							}
						});

					}
					return bookContent;
				} catch (Exception e) {
				}

				return null;
			}
		});
	}

	/**
	 * 从互联网上下载章节
	 * 
	 * @param bookId
	 */
	public void _pullBookChapterByUrl(final Long bookId, final Long chapterId, final HttpModuleHandleListener listener) {
		Book book = new Book();

		// Sends no salt or token; the response is parsed as BookChapterData.
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryEncryptDetailBookChapterHandler&id=" + chapterId;

		handle(s, book, listener, new IHttpJsonConvert() {

			@Override
			public Object convert(String jsonData) {
				try {
					BookChapterData bookContent = ETMan.getMananger().getGson().fromJson(jsonData, BookChapterData.class);
					String content = bookContent.getDatas().getContent();
					if (!TextUtils.isEmpty(content)) {

						// The order matters: Base64-decode, then decrypt, then clean the plain
						// text.
						content = EncryptUtil.decodeBase64(content);
						content = EncryptUtil.decrypt(content);
						content = TxtBookPageParserUtils.cleanBookContent(content);
						bookContent.getDatas().setContent(content);

						ThreadHelper.run(new ThreadHelper.BackThreadListener() {
							@Override
							public void background() {
								getBookDataMan().putCacheChapterContent(String.valueOf(bookId), chapterId, bookContent.getDatas().getContent());
								BookHSQLDataMan.getDbDataManager().insertBookDownload(bookId, chapterId);
							}
						});

					}
					return bookContent;
				} catch (Exception e) {
				}

				return null;
			}
		});
	}

	/**
	 * 从互联网上下载章节
	 * 
	 * @param bookId
	 */
	public void _pullBookChapterByUrlBackground(final Long bookId, final Long chapterId, final HttpModuleHandleListener listener) {
		Book book = new Book();

		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryEncryptDetailBookChapterHandler&id=" + chapterId;

		// Background variant of _pullBookChapterByUrl; the response is turned into a result by
		// EncryptedChapterConvert.
		handleBackground(s, book, listener, new EncryptedChapterConvert(this, bookId, chapterId));
	}

	/**
	 * 从互联网上下载章节
	 * 
	 * @param bookId
	 */
	public void pullBookChapterByNewUrlBackground(final Long bookId, final Long chapterId, final HttpModuleHandleListener listener) {
		Book book = new Book();

		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuNewDetailBookChapterTHandler&id=" + chapterId;
		String salt = String.valueOf(System.currentTimeMillis());
		String k = String.valueOf(chapterId);
		String token = TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);

		s += "&salt=" + salt;
		s += "&token=" + token;

		// Same parsing and caching as pullBookChapterByNewUrl, but a null result reaches the
		// listener as onFail through handleBackground.
		handleBackground(s, book, listener, new IHttpJsonConvert() {

			@Override
			public Object convert(String jsonData) {
				try {
					BookChapterData bookContent = new BookChapterData();
					BookChapter bookChapter = ETMan.getMananger().getGson().fromJson(jsonData, BookChapter.class);
					bookContent.setDatas(bookChapter);

					String content = bookContent.getDatas().getContent();

					if (!TextUtils.isEmpty(content)) {
						content = TxtBookPageParserUtils.cleanBookContent(content);
						bookContent.getDatas().setContent(content);

						ThreadHelper.run(new ThreadHelper.BackThreadListener() {
							@Override
							public void background() {
								getBookDataMan().putCacheChapterContent(String.valueOf(bookId), chapterId, bookContent.getDatas().getContent());
								BookHSQLDataMan.getDbDataManager().insertBookDownload(bookId, chapterId);
							}
						});

					}
					return bookContent;
				} catch (Exception e) {
				}

				return null;
			}
		});
	}

	protected void handleBackground(final String urlStr, Object params, final HttpModuleHandleListener listener,
			final IHttpJsonConvert convert) {
		// Adapts the URL-based callback to the module listener: the listener receives the original
		// params object, not the URL, and the convert runs when the response arrives.
		handleRequestBackground(urlStr, params, new HttpHandleListener() {

			@Override
			public void onFail(String url, String failReason) {
				listener.onFail(params, failReason);
			}

			@Override
			public void onComplete(String url, DownloadResponse result, String data) {
				Object value = convert.convert(data);
				// Any null from the convert, including one caused by a caught parse error, is
				// reported as the failure "result is null".
				if (value != null)
					listener.onComplete(params, value);
				else {

					listener.onFail(params, "result is null");
				}
			}
		});
	}

	/**
	 * 后台请求URL数据
	 * 
	 * @param url
	 * @param input
	 * @param listener
	 */
	protected void handleRequestBackground(String url, Object input, final HttpHandleListener listener) {
		// When there is no network the listener fails at once with empty url and reason, and no
		// request is made.
		if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
			listener.onFail("", "");
			return;
		}
		EToolLog.d("request url:" + url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// A List is taken as ready-made NameValuePairs; any other object has its fields turned
		// into pairs by ReflectionUtil.getPostUrlDataByReflect.
		if (input instanceof List) {
			pairs.addAll((List<NameValuePair>) input);
		} else
			pairs.addAll(ReflectionUtil.getPostUrlDataByReflect(input));

		// Common request parameters are added after the caller's own, and the generator's pairs
		// after those.
		fullRequestParams(pairs);

		SwUrlGenerator urlGenerator = new SwUrlGenerator(ETApplication.getInstance());
		urlGenerator.generateParams();
		List<NameValuePair> valuePairs = urlGenerator.getValuePairs();
		pairs.addAll(valuePairs);

		HttpPost post;
		try {
			post = new HttpPost(url);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// Sends all pairs as a form-encoded POST body; an exception here or when starting the
			// task is logged and passed to onFail with its message.
			post.setEntity(new UrlEncodedFormEntity(pairs));

			new DownloadRunnableBackTask(new DownloadRunnableBackTask.DownloadTaskListener() {

				@Override
				public void onComplete(String url, DownloadResponse result) {
					// A null response fails with "data is null"; otherwise the body is read as a
					// string and passed on together with the raw response.
					if (result == null) {
						listener.onFail(url, "data is null");
					} else {

						String data = HttpResponses.asResponseString(result);
						listener.onComplete(url, result, data);
					}

				}
			}, post).start();

		} catch (Exception e) {
			XiaoYouLog.d("fail to fetch data: ", e);
			listener.onFail(url, e.getMessage());
		}
	}

	/**
	 * 获得首页书籍
	 * 
	 * @param listener
	 */
	public void pullBookIndex(final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryBookIndexHandler";
		// The convert returns the parsed BooksList, or null when parsing fails.
		handle(s, book, listener, new IHttpJsonConvert() {

			@Override
			public Object convert(String jsonData) {
				BooksList booksList = null;
				try {
					booksList = ETMan.getMananger().getGson().fromJson(jsonData, BooksList.class);
				} catch (Exception e) {
				}

				return booksList;
			}
		});
	}

	/**
	 * Each mall type is cached under its own key; getCacheBookMall returns null when nothing is
	 * stored for that type.
	 */
	public void putCacheBookMall(String type, BookMall bookMall) {
		String json = ETMan.getMananger().getGson().toJson(bookMall);
		savePref("cache_book_mall_" + type, json);
	}

	public BookMall getCacheBookMall(String type) {
		String str = getPref("cache_book_mall_" + type, "");
		BookMall bm = null;
		if (!TextUtils.isEmpty(str))
			bm = ETMan.getMananger().getGson().fromJson(str, BookMall.class);
		return bm;
	}

	/**
	 * 获得首页书籍
	 * 
	 * @param code
	 * @param listener
	 */
	public void pullNovelReaderBookMall(String code, final HttpModuleHandleListener listener) {
		Book book = new Book();
		// Same parsing as pullBookMall; only the handler name differs.
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryNovelReaderBookIndexHandler&type=" + code;
		handle(s, book, listener, new IHttpJsonConvert() {

			@Override
			public Object convert(String jsonData) {
				BookMall bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BookMall.class);
				} catch (Exception e) {
				}
				return bookList;
			}
		});
	}

	/**
	 * 获得首页书籍
	 * 
	 * @param code
	 * @param listener
	 */
	public void pullBookMall(String code, final HttpModuleHandleListener listener) {
		Book book = new Book();
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryBookIndexHandler&type=" + code;
		handle(s, book, listener, new IHttpJsonConvert() {

			@Override
			public Object convert(String jsonData) {
				BookMall bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BookMall.class);
				} catch (Exception e) {
				}
				return bookList;
			}
		});
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized BookDataMan getBookDataMan() {
		if (bookDataMan == null)
			bookDataMan = new BookDataMan();
		return bookDataMan;
	} 

	/**
	 * Creates the cache root and any missing parents when it is absent.
	 */
	private void checkCacheBase() {
		File f = new File(BOOK_PATH);
		if (!f.exists())
			f.mkdirs();
	}

	public static boolean isExistFile(String path) {
		// The path is relative to the cache root, for example "42/42_book".
		String st = BOOK_PATH + "/" + path;
		File f = new File(st);
		return f.exists();
	}

	public static String getFile(String dir, String path) {
		// getFile("42", "1001") gives BOOK_PATH/42/1001, the chapter file that
		// putCacheChapterContent writes for book 42.
		return BOOK_PATH + File.separator + dir + File.separator + path;
	}

	public static String getBookPath(String path) {
		return BOOK_PATH + File.separator + path;
	}

	/**
	 * Writes the detail document to BOOK_PATH/<id>/<id>_book, creating the directories first; a
	 * null id writes nothing.
	 */
	public void putCacheBook(String bookId, String book) {
		if (bookId == null)
			return;

		checkCacheBase();

		File bookD = new File(getBookPath(bookId));
		if (!bookD.exists())
			bookD.mkdirs();

		File bookF = new File(bookD, bookId + "_book");

		FileUtil.writeFileString(book, bookF.getAbsolutePath());
	}

	/**
	 * Reads <id>/<id>_book and returns its datas; any exception, such as a file that cannot be
	 * parsed, gives null. This method does not create the book's directory.
	 */
	public Book getCacheBook(String bookId) {
		checkCacheBase();
		File bookD = new File(getBookPath(bookId));

		File bookF = new File(bookD, bookId + "_book");
		String bookS = FileUtil.getStrByFile(bookF.getAbsolutePath());

		Book book = null;
		try {
			// Gson returns null for null input, so an unreadable file ends in the caught
			// NullPointerException and a null result.
			book = ETMan.getMananger().getGson().fromJson(bookS, BookData.class).getDatas();
		} catch (Exception e) {
		}

		return book;
	}

	public void putCacheRelevantBook(List<Book> books, Book b) {
		// Nothing is written when the book is null, has no chapters, or the list is empty; books
		// itself must not be null.
		if (b == null || b.getChapters() == null || b.getChapters().size() < 1 || books.isEmpty())
			return;

		checkCacheBase();
		File book = new File(getBookPath(String.valueOf(b.getId())));
		// Related books are stored beside the detail file as <id>_revbook.
		File bookF = new File(book, b.getId() + "_revbook");
		String s = bookF.getAbsolutePath();

		FileUtil.writeFileString(ETMan.getMananger().getGson().toJson(books), s);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Book> getCacheRelevantBook(String id) {
		checkCacheBase();
		File book = new File(getBookPath(id));
		// Reading creates the book's directory as a side effect.
		if (!book.exists())
			book.mkdirs();
		File bookF = new File(book, id + "_revbook");
		String s = bookF.getAbsolutePath();
		String str = FileUtil.getStrByFile(s);
		List<Book> books = null;

		try {
			// The parameterized TypeToken makes Gson build Book elements instead of the raw maps
			// produced by List.class; only JsonSyntaxException is caught, and empty input gives
			// null.
			books = ETMan.getMananger().getGson().fromJson(str, TypeToken.getParameterized(List.class, Book.class).getType());
		} catch (JsonSyntaxException e) {
		}

		return books;

	}

	public void queryIndexBooksByCategory(String code, int page, final HttpModuleHandleListener listener) {

		Book book = new Book();
		String s = null;
		try {
			// The code is URL-encoded as UTF-8; if encoding fails, the listener gets onFail with
			// nulls and no request is sent.
			s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryBookIndexByCategoryHandler&code=" + URLEncoder.encode(code, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			listener.onFail(null, null);
			return;
		}
		handle(s, book, listener, new IHttpJsonConvert() {
			@Override
			public Object convert(String jsonData) {
				BooksList bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BooksList.class);
				} catch (Exception e) {
					EToolLog.d(this, "e----:" + e.getMessage());
				}
				return bookList;
			}
		});
	}

	public void queryBooksByCategory(String code, int page, final HttpModuleHandleListener listener) {

		Book book = new Book();
		String s = null;
		try {
			// Both page and the encoded code go in the query string.
			s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryBookByCategoryHandler&page=" + page + "&k=" + URLEncoder.encode(code, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			listener.onFail(null, null);
			return;
		}
		handle(s, book, listener, new IHttpJsonConvert() {
			@Override
			public Object convert(String jsonData) {
				BooksList bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BooksList.class);
				} catch (Exception e) {
				}
				return bookList;
			}
		});
	}

	public void queryBooksByType(String code, int page, final HttpModuleHandleListener listener) {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		String s = null;
		try {
			s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryBookByTypeHandler&page=" + page;
			// Here the encoded code is sent as a form pair named "k", and the pair list is passed
			// to handle as the params.
			pair.add(new BasicNameValuePair("k", URLEncoder.encode(code, "utf-8")));
		} catch (UnsupportedEncodingException e1) {
			listener.onFail(null, null);
			return;
		}
		handle(s, pair, listener, new IHttpJsonConvert() {
			@Override
			public Object convert(String jsonData) {
				BooksList bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BooksList.class);
				} catch (JsonSyntaxException e) {
				}
				return bookList;
			}
		});
	}

	public void queryBooksBySpecialType(String code, int page, final HttpModuleHandleListener listener) {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		String s = null;
		try {
			s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryBookByTypeBookHandler&page=" + page;
			// Like queryBooksByType, but posts the code under "code" to another handler; the
			// convert catches any exception.
			pair.add(new BasicNameValuePair("code", URLEncoder.encode(code, "utf-8")));
		} catch (UnsupportedEncodingException e1) {
			listener.onFail(null, null);
			return;
		}
		handle(s, pair, listener, new IHttpJsonConvert() {
			@Override
			public Object convert(String jsonData) {
				BooksList bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BooksList.class);
				} catch (Exception e) {
				}
				return bookList;
			}
		});
	}

	public void queryRandomBooks(final HttpModuleHandleListener listener) {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		// Posts an empty pair list, so no parameters of its own are sent.
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuTxtRandomBookHandler";
		handle(s, pair, listener, new IHttpJsonConvert() {
			@Override
			public Object convert(String jsonData) {
				BooksList bookList = null;
				try {
					bookList = ETMan.getMananger().getGson().fromJson(jsonData, BooksList.class);
				} catch (Exception e) {
				}
				return bookList;
			}
		});
	}

	public void queryBook(String code, int page, final HttpModuleHandleListener listener) {

		// k and page are sent as form pairs; if encoding fails the exception is swallowed and the
		// request is still sent, possibly without them.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		try {
			pairs.add(new BasicNameValuePair("k", URLEncoder.encode(code, "utf-8")));
			pairs.add(new BasicNameValuePair("page", String.valueOf(page)));
		} catch (UnsupportedEncodingException e) {
		}

		String s = "http://reader-api.example/dushuapi/api.s?h=BJDuShuQueryBookByKeywordTHandler";

		String  salt=String.valueOf(System.currentTimeMillis());
		// The token is computed from the raw code, not the encoded value, together with the salt.
		String k=String.valueOf(code);
		String token=TokenUtil.getToken(ETApplication.getInstance(), "", k, salt);
		
		s+="&salt="+salt;
		s+="&token="+token;

		handle(s, pairs, listener, new IHttpJsonConvert() {

			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String jsonData) {
				List<Book> bookList = null;
				try {

					Map<String, Object> map = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					bookList = (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);
				} catch (Exception e) {
				}
				return bookList;
			}
		});

	}

	public void putCacheChapterContent(String bookId, Long chapter, String content) {
		checkCacheBase();

		// Empty content writes nothing, but the cache root has already been checked by then.
		if (TextUtils.isEmpty(content))
			return;
		File temp = new File(getBookPath(bookId));
		if (!temp.exists())
			temp.mkdirs();
		// The file is named after the chapter id: chapter 1001 of book 42 is stored at
		// BOOK_PATH/42/1001.
		String fileName = chapter + ""; 

		FileUtil.writeFileString(content, new File(temp, fileName).getAbsolutePath());
	}

	public boolean isExistBookChapterCache(String bookId, Long chapter) {

		// Even a plain existence check creates the book's directory.
		File temp = new File(getBookPath(bookId));
		if (!temp.exists())
			temp.mkdirs();
		String fileName = chapter + "";

		File bookFile = new File(temp, fileName);
		return bookFile.exists();
	}

	public boolean existCacheChapterContentFile(String bookId, BookChapter chapter) {
		// The file is found only if getChapter() returns the same value that was passed as
		// chapterId when the chapter was cached.
		String fileName = chapter.getChapter() + "";
		File bookD = new File(getBookPath(bookId), fileName);
		return bookD.exists();
	}

	public String getCacheChapterContent(String bookId, BookChapter chapter) {
		String fileName = chapter.getChapter() + "";
		String str = FileUtil.getStrByFile(new File(getBookPath(bookId), fileName).getAbsolutePath());
		// The content is copied onto the chapter only when non-empty; the string read is returned
		// either way.
		if (!TextUtils.isEmpty(str))
			chapter.setContent(str);

		return str;
	}

	@SuppressWarnings("unchecked")
	public List<Book> loadCacheBooks(String code) {
		// Uses the same stored-array pattern as getBookMarks, under the key that saveBooks writes;
		// a missing entry gives an empty list.
		String str = getPref("dushu_book_by_category_" + code, "");
		List<Book> books = new ArrayList<Book>();
		if (!TextUtils.isEmpty(str)) {
			List list = ETMan.getMananger().getGson().fromJson(str, List.class);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("datas", list);
			books = (List<Book>) ReflectionUtil.fillMapByReflect(Book.class, map);
		}
		return books;
	}

	/**
	 * 保存书到偏好设置
	 * 
	 * @param code
	 * @param books
	 */
	public void saveBooks(String code, List<Book> books) {
		String bookJson = ETMan.getMananger().getGson().toJson(books);
		savePref("dushu_book_by_category_" + code, bookJson);
	}

	/**
	 * 获取热门关键字
	 * 
	 * @param listener
	 */
	public void listHotwords(final HttpModuleHandleListener listener) {
		String s = "http://reader-api.example/dushuapi/api.s?&h=DhuShuQueryBookHotWordHandler";
		HashMap<String, String> data = new HashMap<String, String>();
		// Posts an empty map as params; on a parse failure the convert returns an empty list
		// instead of null.
		handle(s, data, listener, new IHttpJsonConvert() {

			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String jsonData) {
				List<BookCategoryItem> list;
				try {
					Map<String, Object> m = ETMan.getMananger().getGson().fromJson(jsonData, HashMap.class);
					list = (List<BookCategoryItem>) ReflectionUtil.fillMapByReflect(BookCategoryItem.class, m);
				} catch (Exception e) {
					list = new ArrayList<BookCategoryItem>();
				}
				return list;
			}
		});
	}

	public void pullQueryRelativeWord(String keyword, HttpModuleHandleListener listener) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// The keyword pair is added only when the keyword is non-empty; an encoding failure is
		// swallowed, and the request goes out without it.
		if (!TextUtils.isEmpty(keyword)) {
			try {
				pairs.add(new BasicNameValuePair("keyword", URLEncoder.encode(keyword, "utf-8")));
			} catch (Exception e) {
			}
		}
		String s = "http://reader-api.example/dushuapi/api.s?h=DuShuQueryRelevantKeywordsHandler";
		handle(s, pairs, listener, new IHttpJsonConvert() {

			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String jsonData) {
				RelativeKeywords rinfo = null;
				try {
					// The convert returns the parsed RelativeKeywords, or null when parsing fails.
					rinfo = ETMan.getMananger().getGson().fromJson(jsonData, RelativeKeywords.class);
				} catch (Exception e) {
				}
				return rinfo;
			}
		});
	}

}
