/*
 * Runs the four logging advisors against two proxied beans in a Spring web context and checks the
 * lines written to the log4j logger "oplog". A WriterAppender captures each entry; its pattern
 * prints the MDC fields userGuid, ipAddress, functionCode and message, then the rendered message
 * and log_id, separated by bars. setUp attaches the appender and puts a session user on the mock
 * request, which has a fixed address. entries() returns and clears whatever was written since its
 * last call. NoteService offers getEntityByID and getEntityByObject, so its update and delete
 * entries can show stored records; PlainService has neither.
 */
package com.brabedor.cmap.log.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabedor.cmap.log.common.User;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.TreeMap;

import org.aopalliance.aop.Advice;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 *    
 *
 * @Description: 在Spring Web上下文中运行四个切面,从logName的log4j日志读取每条记录
 *
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = UserOperateLogTest.Config.class)
public class UserOperateLogTest {

	/** Records are "id:text" strings, kept by id; static, as the proxy does not share the fields. */
	public static class NoteService {
		/**
		 * Cleared in setUp so records from one test cannot reach another.
		 */
		static final Map<String, String> notes = new TreeMap<>();

		/**
		 * The second parameter lets a test pass null and show that nulls are left out of the
		 * query's parameter list.
		 */
		@UserOperateLog
		public String search(String text, String other) {
			return notes.toString();
		}

		@UserOperateLog_Insert
		public void insert(String note) {
			notes.put(note.split(":")[0], note);
		}

		@UserOperateLog_Update(service = "noteService")
		public void update(String note) {
			// This self-call goes to the target, not through the proxy, so an update writes only
			// its own entry and no insert entry.
			insert(note);
		}

		@UserOperateLog_Delete(service = "noteService")
		public void delete(String ids) {
			for (String id : ids.split(","))
				notes.remove(id);
		}

		public String getEntityByID(String id) {
			return notes.get(id);
		}

		public String getEntityByObject(Object note) {
			// Looks up by the text before the first colon, so "1:coffee" finds the stored "1:tea".
			return notes.get(note.toString().split(":")[0]);
		}
	}

	/** Has no getEntityByID or getEntityByObject. */
	public static class PlainService {
		@UserOperateLog
		public void search(Object text) {
		}

		@UserOperateLog_Insert
		public void insert(Object note) {
		}

		/**
		 * The no-argument overload shows an insert entry with no detail suffix.
		 */
		@UserOperateLog_Insert
		public void insert() {
		}

		@UserOperateLog_Update(service = "plainService")
		public void update(String note) {
		}

		@UserOperateLog_Delete(service = "plainService")
		public void delete(String ids) {
		}
	}

	@Configuration
	public static class Config {
		@Bean
		public UserOperateLogAdvisor queryAdvice() {
			// Every advisor gets the logger name "oplog" so its entries reach the appender added
			// in setUp.
			UserOperateLogAdvisor advice = new UserOperateLogAdvisor();
			advice.setLogName("oplog");
			return advice;
		}

		@Bean
		public UserOperateLogAfterReturningAdvisor insertAdvice() {
			UserOperateLogAfterReturningAdvisor advice = new UserOperateLogAfterReturningAdvisor();
			advice.setLogName("oplog");
			return advice;
		}

		@Bean
		public UserOperateLogUpdateAroundAdvisor updateAdvice() {
			UserOperateLogUpdateAroundAdvisor advice = new UserOperateLogUpdateAroundAdvisor();
			advice.setLogName("oplog");
			return advice;
		}

		@Bean
		public UserOperateLogDeleteAroundAdvisor deleteAdvice() {
			UserOperateLogDeleteAroundAdvisor advice = new UserOperateLogDeleteAroundAdvisor();
			advice.setLogName("oplog");
			return advice;
		}

		/**
		 * Static so this post-processor is created before the config's instance beans and can wrap
		 * noteService and plainService in proxies.
		 */
		@Bean
		public static DefaultAdvisorAutoProxyCreator proxies() {
			return new DefaultAdvisorAutoProxyCreator();
		}

		@Bean
		public Advisor queryAdvisor() {
			return on(UserOperateLog.class, queryAdvice());
		}

		@Bean
		public Advisor insertAdvisor() {
			return on(UserOperateLog_Insert.class, insertAdvice());
		}

		@Bean
		public Advisor updateAdvisor() {
			return on(UserOperateLog_Update.class, updateAdvice());
		}

		@Bean
		public Advisor deleteAdvisor() {
			return on(UserOperateLog_Delete.class, deleteAdvice());
		}

		/**
		 * Ties the advice to every method carrying the given annotation.
		 */
		static Advisor on(Class<? extends Annotation> annotation, Advice advice) {
			return new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(annotation), advice);
		}

		@Bean
		public NoteService noteService() {
			return new NoteService();
		}

		@Bean
		public PlainService plainService() {
			return new PlainService();
		}
	}

	@Autowired
	NoteService notes;
	@Autowired
	PlainService plain;
	/**
	 * The request whose remote address and session user appear in each entry.
	 */
	@Autowired
	MockHttpServletRequest request;

	StringWriter out = new StringWriter();
	WriterAppender appender = new WriterAppender(new PatternLayout(
			"%X{userGuid}|%X{ipAddress}|%X{functionCode}|%X{message}|%m|%X{log_id}%n"), out);

	@Before
	public void setUp() {
		Logger.getLogger("oplog").addAppender(appender);
		request.setRemoteAddr("127.0.0.9");
		User user = new User();
		user.setUserGuid("u-1");
		request.getSession().setAttribute("user", user);
		NoteService.notes.clear();
	}

	@After
	public void tearDown() {
		Logger.getLogger("oplog").removeAppender(appender);
	}

	/** The entries written since the last call, each log_id checked to be a UUID and then left out. */
	String entries() {
		// Removes a bar plus 36 hex or dash characters before each newline, i.e. a UUID log_id;
		// any other last field stays and fails the comparison.
		String entries = out.toString().replaceAll("\\|[0-9a-f-]{36}\n", "\n");
		// Empties the buffer so the next call sees only newer entries.
		out.getBuffer().setLength(0);
		return entries;
	}

	@Test
	public void queryLogsEachNonNullArgument() {
		notes.search("tea", null);
		// The null second argument adds nothing to the list, and query entries end with the simple
		// class and method name.
		assertEquals("u-1|127.0.0.9|NoteService.search|查询记录,详细参数:tea;|NoteService.search\n", entries());
	}

	@Test
	public void insertLogsFirstArgument() {
		notes.insert("1:tea");
		// Insert entries end with the fully qualified class name and method, unlike query entries.
		assertEquals("u-1|127.0.0.9|NoteService.insert|增加记录,详细信息为:1:tea|"
				+ NoteService.class.getName() + ".insert\n", entries());
		// Passing null prints "null" as the detail, while the no-argument insert omits it.
		plain.insert(null);
		plain.insert();
		assertEquals("u-1|127.0.0.9|PlainService.insert|增加记录,详细信息为:null|" + PlainService.class.getName()
				+ ".insert\nu-1|127.0.0.9|PlainService.insert|增加记录|" + PlainService.class.getName() + ".insert\n",
				entries());
	}

	@Test
	public void updateLogsStateBeforeAndAfter() {
		// Written straight into the map, bypassing the proxy, so no insert entry appears.
		NoteService.notes.put("1", "1:tea");
		notes.update("1:coffee");
		assertEquals("1:coffee", NoteService.notes.get("1"));
		// The entry shows the stored "1:tea" as before and "1:coffee" as after; its last field is
		// the bare method name.
		assertEquals("u-1|127.0.0.9|NoteService.update|修改记录,修改之前的信息:1:tea;修改之后的信息:1:coffee|update\n",
				entries());
	}

	@Test
	public void deleteLogsRecordsReadBeforeTheDelete() {
		NoteService.notes.put("1", "1:tea");
		NoteService.notes.put("2", "2:milk");
		notes.delete("1,2");
		assertTrue(NoteService.notes.isEmpty());
		// The count 2 and the listed records can only come from reads made before the delete,
		// since the map is empty afterwards.
		assertEquals("u-1|127.0.0.9|NoteService.delete|删除2条记录,详细信息为:[1:tea, 2:milk]|delete\n", entries());
	}

	@Test
	public void noUserInSessionLogsZero() {
		// With no session user the guid field is "0"; both non-null arguments are listed, each
		// followed by a semicolon.
		request.getSession().removeAttribute("user");
		notes.search("tea", "milk");
		assertEquals("0|127.0.0.9|NoteService.search|查询记录,详细参数:tea;milk;|NoteService.search\n", entries());
	}

	@Test
	public void entryThatThrowsLeavesNoUserOnTheThread() {
		// Its toString throws, so the advice fails while building the entry.
		Object unprintable = new Object() {
			@Override
			public String toString() {
				throw new IllegalStateException();
			}
		};
		try {
			plain.insert(unprintable);
			fail();
		} catch (IllegalStateException e) {
		}
		// The userGuid MDC key must be empty again after the failure, for the insert advice here
		// and the query advice below.
		assertNull(MDC.get("userGuid"));
		try {
			plain.search(unprintable);
			fail();
		} catch (IllegalStateException e) {
		}
		assertNull(MDC.get("userGuid"));
	}

	@Test
	public void serviceWithoutLookupLogsPlainMessage() {
		// PlainService has no lookup methods, so update and delete log only their plain messages.
		plain.update("1:tea");
		plain.delete("1,2");
		assertEquals("u-1|127.0.0.9|PlainService.update|修改记录|update\n"
				+ "u-1|127.0.0.9|PlainService.delete|删除记录|delete\n", entries());
	}

	@Test
	public void targetThatThrowsLeavesNoEntry() {
		try {
			// Both calls throw NullPointerException, and the final assertion shows that neither
			// writes an entry.
			notes.insert(null);
			fail();
		} catch (NullPointerException e) {
		}
		try {
			notes.update(null);
			fail();
		} catch (NullPointerException e) {
		}
		assertEquals("", entries());
	}

	@Test
	public void advisorWithoutLogNameFailsAtStartUp() {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		// Registers an advisor with no logName; refresh must fail with a BeanCreationException
		// rooted in an IllegalArgumentException.
		context.register(UserOperateLogAdvisor.class);
		try {
			context.refresh();
			fail();
		} catch (BeanCreationException e) {
			assertTrue(e.getRootCause() instanceof IllegalArgumentException);
		}
	}
}
