/*
 * Advises find, remove, update and insert calls on the mongoTemplate bean. Before an insert made
 * while a user context exists, it gives Item and Report documents a per-tenant sequential
 * generatedId, drawn from a Counters document keyed by tenant and type. For other calls whose
 * first argument is a Query, it adds a filter that leaves out archived documents. The after advice
 * logs the elapsed time when MongoTemplate logging is set to DEBUG, reading the start time that
 * the before advice stored in a shared field.
 */
package com.bradevan.safe.aspect;

import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Counters;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class MongoAspect {
    private final static Logger LOGGER = LoggerFactory.getLogger(MongoAspect.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private Environment env;

    /**
     * Set by before() and read by after() to measure the duration of a call.
     */
    private Date time;
    /**
     * Computed once in doLog() at startup and not re-read afterwards.
     */
    private boolean isDebug=false;

    @Before("(execution(* *.find*(..)) || execution(* *.remove*(..)) || execution(* *.update*(..)) || execution(* *.insert*(..)) )  && bean(mongoTemplate)")
    public void before(JoinPoint joinPoint) {
        time = new Date();

        // Matches inserts by the join point's text, and only when the user context and its DTO are
        // both present.
        if(joinPoint.toString().contains("MongoTemplate.insert") && UserContextUtil.getUserContext()!=null && UserContextUtil.getUserContext().getUserContextDTO()!=null){
            if(joinPoint.getArgs()[0] instanceof Item){
                Item item=(Item)  joinPoint.getArgs()[0];

                // The principal must be a SecureUser. String.valueOf turns a missing "tenant"
                // entry into the text "null".
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                String tenant= String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                // For example, tenant "t1" and item type "Task" give the counter key "t1:Task", so
                // numbering is separate for each tenant and type.
                String forCollection = tenant+':'+item.getType();

                String generatedId = getNextSeq(forCollection);
                item.setGeneratedId(generatedId);
            }
           else if(joinPoint.getArgs()[0] instanceof Report){
                Report report=(Report)  joinPoint.getArgs()[0];

                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                String tenant= String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                String forCollection = tenant+":Report";

                String generatedId = getNextSeq(forCollection);
                report.setGeneratedId(generatedId);
                // A report's URL key is the same value as its generated id.
                report.setUrlKey(generatedId);
            }

        }
        else if (joinPoint.getArgs()[0] instanceof Query){
            // exclude archived documents unless the query already filters on archive
            Query query = (Query) joinPoint.getArgs()[0];
            DBObject fields  = query.getQueryObject();
            // Adds the filter only when the query has no archive key of its own. ne(true) still
            // matches documents where archive is false or absent.
            if (fields!=null && !fields.containsField("archive")) {
                query.addCriteria(Criteria.where("archive").ne(true));
            }
            joinPoint.getArgs()[0]=query;
        }

    }

    @After("(execution(* *.find*(..)) || execution(* *.remove*(..)) || execution(* *.update*(..)) || execution(* *.insert*(..)) )  && bean(mongoTemplate)")
    public void after(JoinPoint joinPoint) {
        if(isDebug){
            Date currTime = new Date();
            LOGGER.info("**********************************************************************");
            // Elapsed milliseconds between the before and after advice.
            Long diff=currTime.getTime() - time.getTime();
            LOGGER.info(String.valueOf(diff)+" mili seconds");
            LOGGER.info("**********************************************************************");
        }
    }

    @PostConstruct
    public void doLog(){
        // String.valueOf turns an unset property into "null", so only the exact value "DEBUG"
        // enables timing.
        isDebug="DEBUG".equals(String.valueOf(env.getProperty("logging.level.org.springframework.data.mongodb.core.MongoTemplate")));
    }


    /**
     * Returns the next number for the given counter key. For a new key, a counter is inserted with
     * seq 1; findAndModify then returns the document as it was before the increment (the default),
     * so the first id is "1" and the stored seq becomes 2.
     */
    private String getNextSeq(String seqCol) {

        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(seqCol));

        // if no counter exists for this sequence yet, insert one
        if(!PropertyValidator.isValid(mongoTemplate.find(query, Counters.class))){
            Counters counters = new Counters();
            counters.setId(seqCol);
            counters.setSeq(1);
            mongoTemplate.insert(counters);
        }

        Query q = new Query();
        q.addCriteria(Criteria.where("id").is(seqCol));

        Update update = new Update();
        update.inc("seq", 1);

        Counters savedCounters = mongoTemplate.findAndModify(q, update, Counters.class);

        return String.valueOf(savedCounters.getSeq());
    }
}
