/*
 * The jobs of the configurations that BootAuotFastConfig imports, through the test application:
 * settings beans, async pool, XSS filter, Jackson dates, message source, pagination, transactions
 * by method name, Date arguments and the global exception handler.
 */
package com.github.welmemex.bootfastconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.welmemex.bootfastconfig.app.TestApplication;
import com.github.welmemex.bootfastconfig.app.service.ItemService;
import com.github.welmemex.bootfastconfig.config.PropertiesNativeAsyncTaskExecutePoolCfig;
import com.github.welmemex.bootfastconfig.xss.XssProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.MessageSource;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * All tests share one TestApplication context, so rows inserted by one test remain for the next;
 * tests that count rows take a count first.
 */
@SpringBootTest(classes = TestApplication.class)
@AutoConfigureMockMvc
class ConfigJobsTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void settingsReachTheirBeans(@Autowired PropertiesNativeAsyncTaskExecutePoolCfig async, @Autowired XssProperties xss) {
        assertThat(async.getCorePoolSize()).isEqualTo(2);
        assertThat(async.getMaxPoolSize()).isEqualTo(10);
        assertThat(xss.getUrlPatterns()).containsExactly("/xss/*");
        assertThat(xss.isEnabled()).isTrue();
    }

    @Test
    void asyncMethodRunsOnConfiguredPool(@Autowired TestApplication.Worker worker) throws Exception {
        // The proxy runs the method on the pool, so the thread name carries the configured prefix;
        // get() waits for the future to finish.
        assertThat(worker.threadName().get()).startsWith("test-pool-");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void voidAsyncFailureIsLogged(@Autowired TestApplication.Worker worker, CapturedOutput output) throws Exception {
        worker.fail();
        // fail() returns before its pool thread throws, so this polls up to 50 times at 100 ms,
        // about five seconds, for the log line.
        for (int i = 0; i < 50 && !output.getOut().contains("async boom"); i++) {
            Thread.sleep(100);
        }
        // "async method fail failed" is the handler's message filled with the method name fail.
        assertThat(output.getOut()).contains("async method fail failed").contains("async boom");
    }

    @Test
    void requestParametersAreEscapedOnlyOnConfiguredPatterns() throws Exception {
        // On a filtered path the tags come back escaped; without the parameter, text is null,
        // giving 200 and an empty body.
        mockMvc.perform(get("/xss/echo").param("text", "<b>x</b>")).andExpect(content().string("&lt;b&gt;x&lt;/b&gt;"));
        mockMvc.perform(get("/xss/echo")).andExpect(status().isOk()).andExpect(content().string(""));
        mockMvc.perform(get("/when").param("when", "<b>")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("<b>")));
    }

    /**
     * Its own property source gives this nested class a separate context without the filter
     * registration, so parameters pass unchanged.
     */
    @Nested
    @TestPropertySource(properties = "fastconfig.xss.enabled=false")
    class XssDisabled {
        @Test
        void requestParametersArriveAsSent(@Autowired MockMvc plainMockMvc) throws Exception {
            plainMockMvc.perform(get("/xss/echo").param("text", "<b>x</b>")).andExpect(content().string("<b>x</b>"));
        }
    }

    @Test
    void jsonWritesAndReadsDatesInPattern() throws Exception {
        // Date(0) is formatted in the JVM default zone, the zone JacksonConfig uses, so the
        // expected string holds on any machine.
        String published = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0));
        String body = "{\"id\":\"1\",\"published\":\"" + published + "\",\"printed\":\"2024-01-02 03:04:05\"}";
        // The strict JSON comparison requires the echoed book to match field by field, so both
        // date forms must survive the round trip unchanged.
        mockMvc.perform(post("/book").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andExpect(content().json(body, true));
    }

    @Test
    void messageSourceReadsApplicationMessages(@Autowired MessageSource messageSource) {
        // The expected text implies a "greeting" message with one placeholder in the bundle;
        // Locale.ROOT uses the base messages file.
        assertThat(messageSource.getMessage("greeting", new Object[]{"you"}, Locale.ROOT)).isEqualTo("Hello, you");
    }

    @Test
    void selectPageReturnsOnePageAndTotal(@Autowired TestApplication.ItemMapper itemMapper) {
        // The count is taken first because earlier tests in the shared context may already have
        // inserted rows.
        long before = itemMapper.selectCount(null);
        for (int i = 0; i < 5; i++) {
            TestApplication.Item item = new TestApplication.Item();
            item.setName("page-" + i);
            itemMapper.insert(item);
        }
        // Page 2 of size 2 over at least five rows holds two records, and the pagination
        // interceptor's count query fills getTotal.
        Page<TestApplication.Item> page = itemMapper.selectPage(new Page<>(2, 2), null);
        assertThat(page.getRecords()).hasSize(2);
        assertThat(page.getTotal()).isEqualTo(before + 5);
    }

    @Test
    void serviceTransactionsFollowMethodNames(@Autowired ItemService itemService, @Autowired TestApplication.ItemMapper itemMapper) {
        long before = itemMapper.selectCount(null);
        // saveThenFail inserts and then throws inside a save* REQUIRED transaction, so the
        // RuntimeException rolls the insert back and the count stays the same.
        assertThatThrownBy(() -> itemService.saveThenFail("rolled-back")).isInstanceOf(IllegalStateException.class);
        assertThat(itemMapper.selectCount(null)).isEqualTo(before);
        // getReadOnly matches get* and runs read-only, saveState matches save* and runs writable,
        // and process matches no pattern and runs without a transaction.
        assertThat(itemService.getReadOnly()).isTrue();
        assertThat(itemService.saveState()).isTrue();
        assertThat(itemService.process()).isFalse();
    }

    @Test
    void dateRequestParameterIsBound() throws Exception {
        // The expected milliseconds come from the same pattern in the JVM default zone that
        // DateFormatter uses.
        long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime();
        mockMvc.perform(get("/when").param("when", "2024-01-02 03:04:05")).andExpect(content().string(String.valueOf(expected)));
    }

    @Test
    void controllerExceptionAnswers500WithCodeAndMessage() throws Exception {
        // Code 500 and the message come from GlobalExceptionHandler's body for the exception
        // thrown in /fail.
        mockMvc.perform(get("/fail")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.message").value("broken on purpose"));
    }
}
