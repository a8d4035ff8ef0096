/*
 * Runs the SharedData API against a deployed SharedDataVerticle, with the storage backend swapped
 * for mocks that keep values in two static in-memory maps. beforeClass reads the config file,
 * picks a Redis or Hazelcast mock from properties.type, and deploys the verticle. before then
 * builds a mocked ClipBus and FeatureRouter whose route call sends on the Vert.x event bus, so
 * each SharedData call goes route, event bus, verticle, mocked backend, maps. Tests run in name
 * order and share the static maps, so a key written by one test is still there in later ones.
 */
package com.lge.clip.api;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lge.clip.router.FeatureRouter;
import com.lge.clip.sharedData.SharedDataErrorCode;
import com.lge.clip.sharedData.SharedDataVerticle;
import com.lge.clip.sharedData.api.ISharedData;
import com.lge.clip.sharedData.api.SharedDataFactory;
import com.lge.clip.sharedData.api.impl.SharedDataHazelcastImpl;
import com.lge.clip.sharedData.api.impl.SharedDataRedisImpl;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.AsyncMap;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.mockito.internal.util.reflection.Whitebox;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

/**
 * PowerMockRunner prepares the listed classes, including static factories, for mocking, and the
 * VertxUnitRunner delegate injects the TestContext parameter that every lifecycle and test method
 * takes.
 */
@RunWith(PowerMockRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@PrepareForTest({FeatureRouter.class, ClipBus.class, RedisClient.class, ISharedData.class, SharedDataRedisImpl.class, SharedDataHazelcastImpl.class, SharedDataFactory.class, AsyncMap.class})
@Category(SharedDataAPITest.class)  // mock이 필요한 TestCase 구분을 위해 category 설정
@FixMethodOrder(MethodSorters.NAME_ASCENDING)    // method  실행 순서
public class SharedDataAPITest {

    // Class-level rule, so one Vertx instance backs the whole class; beforeClass takes it via
    // vertx() and afterClass closes it.
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();
    
    static final String TEST_MAP = "sharedAPITestMap";                          // Distribute data Map Name
    static final String TEST_LONG_KEY = "longData_key";                          // key
    static final String TEST_STRING_KEY = "stringData_key";                          // key
    static final String TEST_JSON_KEY = "jsonData_key";                          // key
    static final String TTL_TEST_LONG_KEY = "longDataTTL_key";                          // key
    static final String TTL_TEST_STRING_KEY = "stringDataTTL_key";                          // key
    static final String TTL_TEST_JSON_KEY = "jsonDataTTL_key";                          // key
    static final long longData = 1l;  
    static final String stringData = "test";
    // ttlTime is both the TTL the TTL tests pass to put and the fixed expiry of sharedDataTTLMap,
    // and waitTtlTime is 100 ms longer, so an entry put at time 0 has expired by the time it is
    // read at 300 ms.
    static final long ttlTime = 200l;
    static final long waitTtlTime = 300l;
    static final JsonObject jsonData = new JsonObject().put("deviceId", "123");
    

    static Vertx 					sVertx;
    static JsonObject 				sAllConfig;				// config.json 전체 
	static JsonObject 				sCommonConfig;			// common config
	
    SharedData            sharedData;
    MessageConsumer<Object> consumer;
    
	ClipBus 				clipBus;
	FeatureRouter 			featureRouter;

    static RedisClient redis;                               // redis client mock
    static SharedDataHazelcastImpl hazel;                   // hazel impl
    static AsyncMap sharedMap;

    // Entries expire 200 ms after insertion whatever TTL the caller asked for, and
    // PassiveExpiringMap drops expired entries when it is accessed. The mock put answers remove a
    // key from the other map, so each key sits in at most one of the two maps.
    static PassiveExpiringMap<String, Object> sharedDataTTLMap = new PassiveExpiringMap<String, Object>(ttlTime);  // expiring map mock for TTL data
    static HashMap<String, Object> sharedDataMap = new HashMap<String, Object>();

    // Static, so once setIntegrationInstances sets it to false, every lifecycle method skips its
    // mock setup and teardown, and the test bodies use the injected instances instead.
    static boolean useMock = true;
    
 
    
    
	// integration test용 instance 설정 (mock 미사용)
	public SharedDataAPITest setIntegrationInstances(SharedData sharedData, FeatureRouter featureRouter, ClipBus clipBus) {
		// Since before() now skips its setup, the caller's instances assigned here are not
		// replaced by mocks; returning this allows chained calls.
		useMock = false;
		this.sharedData = sharedData;
		this.clipBus = clipBus;
		this.featureRouter = featureRouter;
		
		return this;
	}
	
    @BeforeClass
    public static void beforeClass(TestContext context){
    	
    	// mock test
    	 	if(useMock){
	        sVertx = vertxRule.vertx();
	
			try {
				// config file
				sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))), Charset.forName("UTF-8")));
				// commonConfig supplies the uuid and the event bus address names that the clipBus
				// mock resolves in before().
				sCommonConfig = sAllConfig.getJsonObject("commonConfig").copy();
				
				// verticle test config
				JsonObject verticleConfig = sAllConfig.getJsonObject("verticlesConfig").getJsonObject("sharedDataConfig").copy();
				// The verticle receives its own section of the config plus a copy of commonConfig
				// under the key "commonConfig".
				verticleConfig.put("commonConfig", sCommonConfig);
				
				// initialize Mock instance according to DataType
				if(StringUtils.equals("hazelcast", verticleConfig.getJsonObject("properties").getString("type"))){
					initializeHazelcastMock();
				}
				else{
					initializeRedisClientMock();
				}
				
				//shared data deploy verticle
		        sVertx.deployVerticle(SharedDataVerticle.class.getName(),
		                new DeploymentOptions().setConfig(verticleConfig),
		                context.asyncAssertSuccess());
		        
			} catch (IOException e) {
				e.printStackTrace();
				context.fail();
			} catch (Exception e) {
				e.printStackTrace();
				context.fail();
			}
        
    	}
        
    }
    
    @Before
    public void before(TestContext context){
    	
    	// mock을 이용한 test
    	if(useMock){
    	
		// Fresh mocks for each test, so stubbing from one test does not carry into the next.
		clipBus = mock(ClipBus.class);
		featureRouter = mock(FeatureRouter.class);
    	// Reassigns the static redis field to a plain, unstubbed mock each test. The Answers in
    	// initializeRedisClientMock return whatever this field holds when they run, while
    	// RedisClient.create keeps returning the instance that was captured at stub time.
    	redis = mock(RedisClient.class);        // redis interface
		
    	// mock local eventbus address
		when(clipBus.getLocalEventBusAddress(anyString())).thenAnswer(new Answer<String>() {		
			@Override
			public String answer(InvocationOnMock invocation) throws Throwable {
				String eventBusProperty = (String)invocation.getArguments()[0];
				// The address is the commonConfig value under the requested property name, then
				// "_", then the uuid. For example, values "exit" and "u1" give "exit_u1".
				return sCommonConfig.getString(eventBusProperty)+"_"+sCommonConfig.getString("uuid");
			}
		});
		
		try {
			// route(address, message, replyHandler) is answered by sending the message to that
			// address on the event bus and turning the reply into an AsyncResult. A failed reply
			// passes reply.cause() through, which test09 and test10 cast to ReplyException to read
			// its failure code.
			PowerMockito.when(featureRouter, "route", anyString(), any(), any()).then(new Answer<Void>() {			
				@Override
				public Void answer(InvocationOnMock invocation) throws Throwable {
					Object[] arguments= invocation.getArguments();
					Handler<AsyncResult<Object>> replyHandler = ((Handler<AsyncResult<Object>>)invocation.getArguments()[2]);
					sVertx.eventBus().send((String)arguments[0], arguments[1], reply->{
				            if (reply.succeeded()) {
				                replyHandler.handle(Future.succeededFuture(reply.result().body()));
				            } else {
					                replyHandler.handle(Future.failedFuture(reply.cause()));
				            	}
				        	});
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			context.fail();
		}
		
        // Registers a local consumer on the address resolved from "eventbusExit" each test;
        // after() unregisters it, so registrations do not pile up across tests.
        consumer = sVertx.eventBus().localConsumer(clipBus.getLocalEventBusAddress("eventbusExit"), message -> {
        	context.asyncAssertFailure();
        });
        
        // SharedData is wired to the mocked router and bus, so its calls reach the deployed
        // verticle only through the route stub above.
        sharedData = new SharedData(featureRouter, clipBus);
        
    	}
    }

    @After
    public void after(TestContext context){
    	if(useMock){
    		consumer.unregister();
    	}
    }

    @AfterClass
    public static void afterClass(TestContext context){
    	if(useMock){
    		// Waits for Vertx to close, which undeploys the verticle.
    		sVertx.close(context.asyncAssertSuccess());
    	}
    }

	@Test
	public void test01_putAndGetLongData(TestContext context) {
    	Async async = context.async();
        
    	// The get is issued only inside the put callback, so the read always follows a completed
    	// write.
    	sharedData.put(TEST_MAP, TEST_LONG_KEY, longData, putCompleteHandler -> {
			
			if(putCompleteHandler.failed()){
	    		context.fail();
	    	}
			else{

		    	sharedData.getLong(TEST_MAP, TEST_LONG_KEY, getCompleteHandler -> {
	    			
	    			if(getCompleteHandler.failed()){
	    	    		context.fail();
	    	    	}
	    			else{
	    	    		// Under the Redis mock the long goes through set as a string, and the
	    	    		// getLong result is compared against the original value 1.
	    	    		context.assertEquals(longData, getCompleteHandler.result());
	    	    		async.complete();
	    	    	}
	    	    });
	    	}
	    });
	}
	
	@Test
	public void test02_putAndGetStringData(TestContext context) {
    	Async async = context.async();
        
    	sharedData.put(TEST_MAP, TEST_STRING_KEY, stringData, putCompleteHandler -> {
			
			if(putCompleteHandler.failed()){
	    		context.fail();
	    	}
			else{

				sharedData.getString(TEST_MAP, TEST_STRING_KEY, getCompleteHandler -> {

	    			if(getCompleteHandler.failed()){
	    	    		context.fail();
	    	    	}
	    			else{
	    	    		context.assertEquals(stringData, getCompleteHandler.result());
	    	    		async.complete();
	    	    	}
	    	    });
	    	}
	    });
	}
	
	@Test
	public void test03_putAndGetJsonData(TestContext context) {
    	Async async = context.async();
        
    	sharedData.put(TEST_MAP, TEST_JSON_KEY, jsonData, putCompleteHandler -> {
			
			if(putCompleteHandler.failed()){
	    		context.fail();
	    	}
			else{

				sharedData.getJsonObject(TEST_MAP, TEST_JSON_KEY, getCompleteHandler -> {
	    			
	    			if(getCompleteHandler.failed()){
	    	    		context.fail();
	    	    	}
	    			else{
	    	    		context.assertEquals(jsonData, getCompleteHandler.result());
	    	    		async.complete();
	    	    	}
	    	    });
	    	}
	    });
	}

	
	@Test
	public void test04_removeJsonData(TestContext context) {
    	Async async = context.async();
        
    	sharedData.put(TEST_MAP, TEST_JSON_KEY, jsonData, putCompleteHandler -> {
			
			if(putCompleteHandler.failed()){
	    		// The test chains remove after put and checks only that remove reports success; it
	    		// does not read the key back.
	    		context.fail();
	    	}
			else{

				sharedData.remove(TEST_MAP, TEST_JSON_KEY, completeHandler -> {
	    			
	    			if(completeHandler.failed()){
	    	    		context.fail();
	    	    	}
	    			else{
	    	    		async.complete();
	    	    	}
	    	    });
	    	}
	    });
	}
	
	@Test
	public void test05_putAndGetLongDataTTL(TestContext context) {
    	Async async = context.async();
        
    	// The five-argument put carries the TTL, which reaches the TTL branch of the mock (psetex
    	// or the put with a long argument).
    	sharedData.put(TEST_MAP, TTL_TEST_LONG_KEY, longData, ttlTime, completeHandler -> {
			
			if(completeHandler.failed()){
	    		context.fail();
	    	}
			else{
				try {
					// The 300 ms sleep outlasts the map's 200 ms expiry, so the mocked get finds
					// nothing and answers with null. The test passes only if that comes back as a
					// failure.
					Thread.sleep(waitTtlTime);
			    	
			    	sharedData.getLong(TEST_MAP, TTL_TEST_LONG_KEY, getHandler -> {
			    			
			    			if(getHandler.failed()){
			    	    		async.complete();
			    	    	}
			    			else{
			    	    		context.fail();
			    	    	}
			    	    });
				} catch (InterruptedException e) {
					context.fail(e);
				}
	    	}
	    });
	}
	
	@Test
	public void test06_putAndGetStringDataTTL(TestContext context) {
    	Async async = context.async();
        
    	sharedData.put(TEST_MAP, TTL_TEST_STRING_KEY, stringData, ttlTime, completeHandler -> {
			
			if(completeHandler.failed()){
	    		context.fail();
	    	}
			else{
				try {
					// Same timing as test05, applied to a string value: 300 ms of waiting against
					// the map's 200 ms expiry.
					Thread.sleep(waitTtlTime);
			    	
			    	sharedData.getString(TEST_MAP, TTL_TEST_STRING_KEY, getHandler -> {
			    			
			    			if(getHandler.failed()){
			    	    		async.complete();
			    	    	}
			    			else{
			    	    		context.fail();
			    	    	}
			    	    });
				} catch (InterruptedException e) {
					context.fail(e);
				}
	    	}
	    });
	}
	
	@Test
	public void test07_putAndGetJsonDataTTL(TestContext context) {
    	Async async = context.async();
        
    	sharedData.put(TEST_MAP, TTL_TEST_JSON_KEY, jsonData, ttlTime, completeHandler -> {
			
			if(completeHandler.failed()){
	    		context.fail();
	    	}
			else{
				try {
					// Same timing as test05, applied to a JSON value stored under its own TTL key.
					Thread.sleep(waitTtlTime);
			    	
			    	sharedData.getJsonObject(TEST_MAP, TTL_TEST_JSON_KEY, getHandler -> {
			    			
			    			if(getHandler.failed()){
			    	    		async.complete();
			    	    	}
			    			else{
			    	    		context.fail();
			    	    	}
			    	    });
				} catch (InterruptedException e) {
					context.fail(e);
				}
	    	}
	    });
	}
    
    @Test
	public void test09_putIllegalMapArgument(TestContext context) {
    	Async async = context.async();
        
    	// A null map name must fail with the ILLEGAL_ARGUMENT code carried in a ReplyException;
    	// the cast throws if the cause is of any other type.
    	sharedData.put(null, TEST_STRING_KEY, stringData, result -> {
    	    
    		context.assertTrue(result.failed());
    		context.assertTrue(((ReplyException)(result.cause())).failureCode() == SharedDataErrorCode.ILLEGAL_ARGUMENT.getCode());
    		
    		System.out.println(result.cause());
    		
    		async.complete();
    	});
	}
    
    @Test
	public void test10_getUnputKeyArgument(TestContext context) {
    	Async async = context.async();
    	// This key is never put by any test, so it is absent from both maps and must come back as
    	// a failure with the NO_DATA code.
    	String test_string_key_unput = "stringData_key_unput";
        
    	sharedData.getString(TEST_MAP, test_string_key_unput, result -> {
    	    
    		context.assertTrue(result.failed());
    		context.assertTrue(((ReplyException)(result.cause())).failureCode() == SharedDataErrorCode.NO_DATA.getCode());
    		
    		System.out.println(result.cause());
    		
    		async.complete();
    	});
	}
    
    @Test
   	public void test11_increase(TestContext context) {
           Async async = context.async();
           
           // Resets the shared long key to 0 first, because earlier tests left 1 under it. The
           // increase must therefore return 0 + 1 = 1.
           sharedData.put(TEST_MAP, TEST_LONG_KEY, 0l, putCompleteHandler -> {
   			
   			if(putCompleteHandler.failed()){
   	    		context.fail();
   	    	}
   			else{
   				sharedData.increase(TEST_MAP, TEST_LONG_KEY, result -> {
   	           		context.assertTrue(result.succeeded());
   	           		context.assertEquals(1, ((Long) result.result()).intValue());
   	           		async.complete();
   	           	});
   	    	}
   	    });
   		}
    
    @Test
   	public void test12_increaseBy(TestContext context) {
           Async async = context.async();
           
           // Starts from 0 so that increaseBy 7 yields 7.
           sharedData.put(TEST_MAP, TEST_LONG_KEY, 0l, putCompleteHandler -> {
   				
   				if(putCompleteHandler.failed()){
   		    		context.fail();
   		    	}
   				else{

   	   				sharedData.increaseBy(TEST_MAP, TEST_LONG_KEY, 7L, result -> {
   	   	           		context.assertTrue(result.succeeded());
   	   	           		context.assertEquals(7, ((Long) result.result()).intValue());
   	   	           		async.complete();
   	   	           		});
   		    	}
   		    });
   		}
    
    @Test
   	public void test13_decrease(TestContext context) {
           Async async = context.async();
           
           // Starts from 8 so that decrease yields 8 - 1 = 7.
           sharedData.put(TEST_MAP, TEST_LONG_KEY, 8l, putCompleteHandler -> {
   				
   				if(putCompleteHandler.failed()){
   		    		context.fail();
   		    	}
   				else{

   	   				sharedData.decrease(TEST_MAP, TEST_LONG_KEY, result -> {
   		           		context.assertTrue(result.succeeded());
   		           		context.assertEquals(7, ((Long) result.result()).intValue());
   		           		async.complete();
   		           	});
   		    	}
   		    });
   		}
    
    
    @Test
   	public void test14_decreaseBy(TestContext context) {
           Async async = context.async();
           
           // Starts from 8 so that decreaseBy 7 yields 8 - 7 = 1.
           sharedData.put(TEST_MAP, TEST_LONG_KEY, 8l, putCompleteHandler -> {
   				
   				if(putCompleteHandler.failed()){
   		    		context.fail();
   		    	}
   				else{

   	   				sharedData.decreaseBy(TEST_MAP, TEST_LONG_KEY, 7L, result -> {
   	           		context.assertTrue(result.succeeded());
   	           		context.assertEquals(1, ((Long) result.result()).intValue());
   	           		async.complete();
   	           		});
   		    	}
   		    });
   		}
    
    // hazel is a mock whose API methods run the real Hazelcast implementation, while its getMap
    // hands out the sharedMap mock. sharedMap's async operations are answered against the two
    // static maps, and SharedDataFactory is stubbed to return hazel.
    private static void initializeHazelcastMock() throws Exception {
    	PowerMockito.mockStatic(SharedDataHazelcastImpl.class);
		PowerMockito.mockStatic(AsyncMap.class);
		hazel = PowerMockito.mock(SharedDataHazelcastImpl.class);
		sharedMap = PowerMockito.mock(AsyncMap.class); 
        
        // call the real hazelcast impl methods on the mock
        PowerMockito.doCallRealMethod().when(hazel, "putString", any(), any(), any(), any());
        // The overload with a long TTL argument is stubbed separately, since anyLong only matches
        // that five-argument signature.
        PowerMockito.doCallRealMethod().when(hazel, "putString", any(), any(), any(), anyLong(), any());

        PowerMockito.doCallRealMethod().when(hazel, "putStringIfAbsent", any(), any(), any(), any());
        PowerMockito.doCallRealMethod().when(hazel, "putJson", any(), any(), any(), any());

        PowerMockito.doCallRealMethod().when(hazel, "putJson", any(), any(), any(), anyLong(), any());
        PowerMockito.doCallRealMethod().when(hazel, "putJsonIfAbsent", any(), any(), any(), any());
        
        PowerMockito.doCallRealMethod().when(hazel, "getString", any(), any(), any());
        PowerMockito.doCallRealMethod().when(hazel, "getJson", any(), any(), any());
        PowerMockito.doCallRealMethod().when(hazel, "remove", any(), any(), any());
        
        PowerMockito.doCallRealMethod().when(hazel, "clear", any(),any());
        PowerMockito.doCallRealMethod().when(hazel, "size", any(),any());
        
        PowerMockito.doCallRealMethod().when(hazel, "increase", any(),any());
        PowerMockito.doCallRealMethod().when(hazel, "increaseBy", any(),any(),any());
        
        PowerMockito.doCallRealMethod().when(hazel, "decrease", any(),any());
        PowerMockito.doCallRealMethod().when(hazel, "decreaseBy", any(),any(),any());
        
        // putIfAbsent only writes if sharedDataMap lacks the key, ignores the TTL map, and always
        // reports success.
        PowerMockito.when(sharedMap, "putIfAbsent", any(), any(), any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();
				Handler<AsyncResult<Void>> handler = (Handler<AsyncResult<Void>>) arguments[2];
				sharedDataMap.putIfAbsent((String) arguments[0], arguments[1]);
				handler.handle(Future.succeededFuture());
				return null;
			}
		});
        
        // Clears both maps, so size reports 0 afterwards.
        PowerMockito.when(sharedMap, "clear", (Object[]) any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();
				Handler<AsyncResult<Void>> handler = (Handler<AsyncResult<Void>>) arguments[0];
				sharedDataMap.clear();
				sharedDataTTLMap.clear();
				handler.handle(Future.succeededFuture());
				return null;
			}
			});
        
        PowerMockito.doCallRealMethod().when(hazel, "size", any(),any());
        // Size is the sum of both maps. Calling PassiveExpiringMap.size first drops expired
        // entries, so TTL entries older than 200 ms are not counted.
        PowerMockito.when(sharedMap, "size", (Object[]) any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();
				Handler<AsyncResult<Integer>> handler = (Handler<AsyncResult<Integer>>) arguments[0];
				handler.handle(Future.succeededFuture(sharedDataMap.size()+sharedDataTTLMap.size()));
				return null;
			}
		});
        
        // Removes the key from both maps and reports success with a null result, whether or not
        // the key existed.
        PowerMockito.when(sharedMap, "remove", any(),any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();

				sharedDataMap.remove(arguments[0]);
				sharedDataTTLMap.remove(arguments[0]);

				Handler<AsyncResult<Object>> handler = (Handler<AsyncResult<Object>>) arguments[1];
				handler.handle(Future.succeededFuture());
				return null;
			}
		});
        
        // The TTL put ignores its long argument (arguments[2]); expiry is the TTL map's fixed 200
        // ms. Removing the key from the plain map keeps it in one map only.
        PowerMockito.when(sharedMap, "put", any(), any(), anyLong(), any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();

				Handler<AsyncResult<Void>> handler = (Handler<AsyncResult<Void>>) arguments[3];

				sharedDataMap.remove(arguments[0]);
				sharedDataTTLMap.put((String) arguments[0], arguments[1]);
				handler.handle(Future.succeededFuture());
				return null;
			}
		});
        
        // The plain put clears any TTL copy of the key, so a later get cannot return the older
        // expiring value.
        PowerMockito.when(sharedMap, "put", any(), any(), any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();

				Handler<AsyncResult<Void>> handler = (Handler<AsyncResult<Void>>) arguments[2];
				
				sharedDataTTLMap.remove(arguments[0]);
				sharedDataMap.put((String) arguments[0], arguments[1]);
				
				handler.handle(Future.succeededFuture());
				return null;
			}
		});
        
        
        // Lookup checks the plain map first, then the TTL map. A missing or expired key yields a
        // successful null, not a failure.
        PowerMockito.when(sharedMap, "get", any(),any()).then(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();

				Handler<AsyncResult<Object>> handler = (Handler<AsyncResult<Object>>) arguments[1];
				if(sharedDataMap.containsKey(arguments[0])){
					handler.handle(Future.succeededFuture(sharedDataMap.get(arguments[0])));
				}
				else{
					if(sharedDataTTLMap.containsKey(arguments[0])){
						handler.handle(Future.succeededFuture(sharedDataTTLMap.get(arguments[0])));
					}
					else{
						handler.handle(Future.succeededFuture(null));
					}
				}
				return null;
			}
		});
        
        // getMap returns the sharedMap mock and sets it into field mapSharedMaps
        PowerMockito.when(hazel, "getMap", anyString(), any()).thenAnswer(new Answer<Void>() {
			@Override
			public Void answer(InvocationOnMock invocation) throws Throwable {
				Object[] arguments= invocation.getArguments();
				Handler<AsyncResult<AsyncMap>> handler = (Handler<AsyncResult<AsyncMap>>) arguments[1];
				
				Map<String, AsyncMap> temp = new HashMap<String, AsyncMap>();
				temp.put(TEST_MAP, sharedMap);
				Whitebox.setInternalState(hazel, "mapSharedMaps", temp);
				
				handler.handle(Future.succeededFuture(sharedMap));
	   	        return null;
			}
		});
        
        PowerMockito.mockStatic(SharedDataFactory.class);
        // With any arguments, the factory returns the partially real hazel mock.
        PowerMockito.when(SharedDataFactory.createSharedData(any(), any(), any())).thenReturn(hazel);
	       
    }
    
// Stubs each RedisClient command SharedData needs against the two static maps, always completing
// the handler synchronously with success, and makes RedisClient.create return this mock. Values
// are kept as strings, as Redis does, so the counter commands parse and rewrite them.
private static void initializeRedisClientMock() {
    	
    	PowerMockito.mockStatic(RedisClient.class);
    	redis = PowerMockito.mock(RedisClient.class);
    		
    	// ping succeeds with a null reply.
    	when(redis.ping(any())).then(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();
				 Handler<AsyncResult<String>> handler = (Handler<AsyncResult<String>>) arguments[0];
				 handler.handle(Future.succeededFuture());
				 return redis;
			 }});
        
        // The anyString matchers match only String key and value arguments; the raw value string
        // is stored, and any TTL copy of the key is dropped.
        when(redis.set(anyString(), anyString(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();
				 
				 sharedDataTTLMap.remove(arguments[0]);
				 sharedDataMap.put((String) arguments[0], arguments[1]);

				 Handler<AsyncResult<Void>> handler = (Handler<AsyncResult<Void>>) arguments[2];
				 handler.handle(Future.succeededFuture());
				 return redis;
			 }});
        
        // del removes the key from both maps and succeeds with a null count.
        when(redis.del(anyString(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();

				 sharedDataMap.remove(arguments[0]);
				 sharedDataTTLMap.remove(arguments[0]);

				 Handler<AsyncResult<Long>> handler = (Handler<AsyncResult<Long>>) arguments[1];
				 handler.handle(Future.succeededFuture());
				 return redis;
			 }});
       
        // Returns toString() of the stored value, or a successful null when the key is absent or
        // expired.
        when(redis.get(anyString(),any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();
				 
				 Handler<AsyncResult<String>> handler = (Handler<AsyncResult<String>>) arguments[1];
				 if(sharedDataMap.containsKey(arguments[0])){
					 handler.handle(Future.succeededFuture(sharedDataMap.get(arguments[0]).toString()));
				 }
				 else{
					 if(sharedDataTTLMap.containsKey(arguments[0])){
							handler.handle(Future.succeededFuture(sharedDataTTLMap.get(arguments[0]).toString()));
					 }
					 else{
						 handler.handle(Future.succeededFuture(null));
					 }
				 }
				 return redis;
			 }});
               
       // psetex(key, millis, value, handler): the millis argument is ignored, and the value goes
       // into the TTL map, which expires it after 200 ms.
       when(redis.psetex(anyString(),anyLong(), anyString(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();

				 sharedDataMap.remove(arguments[0]);
				 sharedDataTTLMap.put((String) arguments[0], arguments[2]);
				 
				 Handler<AsyncResult<Void>> handler = (Handler<AsyncResult<Void>>) arguments[3];
				 
				 handler.handle(Future.succeededFuture());
				 return redis;
			 }});
       
       // incr reads only sharedDataMap, so it works on keys put without a TTL. A missing key makes
       // Long.parseLong(null) throw NumberFormatException, and the handler is never called. For
       // example, stored "0" becomes "1", and 1 is returned.
       when(redis.incr(anyString(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();

				 String key = arguments[0].toString();
				 Long v = Long.parseLong((String) sharedDataMap.get(key));				 
				 Long l = v;
				 
				 l++;
				 
				 sharedDataMap.put(key, l.toString());

				 Handler<AsyncResult<Long>> handler = (Handler<AsyncResult<Long>>) arguments[1];				 
				 handler.handle(Future.succeededFuture(l));
				
				 return redis;
			 }});
       
       // The amount arrives boxed as arguments[1] and is unboxed by the cast. For example, 0 + 7
       // stores "7" and returns 7.
       when(redis.incrby(anyString(), anyLong(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();
				 
				 String key = arguments[0].toString();
				 Long v = Long.parseLong((String) sharedDataMap.get(key));							 
				 v = v+(long) arguments[1];
				 				 
				 sharedDataMap.put(key, v.toString());

				 Handler<AsyncResult<Long>> handler = (Handler<AsyncResult<Long>>) arguments[2];				 
				 handler.handle(Future.succeededFuture(v));
				
				 return redis;
			 }});
              
       // Writes the result back as a string so a later get or parse sees it. For example, "8"
       // becomes "7".
       when(redis.decr(anyString(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();
				 
				 String key = arguments[0].toString();
				 Long v = Long.parseLong((String) sharedDataMap.get(key));				 
				 Long l = v;
				 
				 l--;
				 
				 sharedDataMap.put(key, l.toString());

				 Handler<AsyncResult<Long>> handler = (Handler<AsyncResult<Long>>) arguments[1];				 
				 handler.handle(Future.succeededFuture(l));
				
				 return redis;
			 }});
       
       // Subtracts arguments[1] from the parsed value. For example, 8 - 7 stores "1" and returns
       // 1.
       when(redis.decrby(anyString(), anyLong(), any())).thenAnswer(new Answer<RedisClient>(){
			@Override
			 public RedisClient answer(InvocationOnMock invocation) throws Throwable {
				 Object[] arguments= invocation.getArguments();
				 
				 String key = arguments[0].toString();
				 Long v = Long.parseLong((String) sharedDataMap.get(key));				 				
				 v = v-(long) arguments[1];
				 
				 sharedDataMap.put(key, v.toString());

				 Handler<AsyncResult<Long>> handler = (Handler<AsyncResult<Long>>) arguments[2];				 
				 handler.handle(Future.succeededFuture(v));
				
				 return redis;
			 }});
        
       // thenReturn captures the mock held in redis at this moment, so the verticle keeps this
       // stubbed instance even after before() reassigns the field.
       PowerMockito.when(RedisClient.create(any(), any(RedisOptions.class))).thenReturn(redis);
       
	       
    }
    
}
