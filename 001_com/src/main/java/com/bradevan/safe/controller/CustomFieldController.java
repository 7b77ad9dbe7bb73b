/*
 * Serves the custom field and field layout screens under /customfield by passing each request to
 * CustomFieldService and returning its result in a 200 response. Every handler follows the same
 * failure rule: any exception is logged as a stack trace string and answered with 400 and a null
 * body, whatever the cause. The list endpoints merge two service calls into one map, adding the
 * item type list under "modules" next to the fields or layouts. Because the handlers return
 * ResponseEntity, Spring writes the body even where @ResponseBody is absent on this @Controller.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/customfield")
public class CustomFieldController {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomFieldController.class);
  
  @Autowired
  private CustomFieldService customFieldService;
  
  @RequestMapping(value="/fetch-list",method = RequestMethod.GET)
  public ResponseEntity<Object> getCustomFieldList()
  {
    try
    {
      // Each call first runs scriptToCreateItemTypes and only then reads fields and item types, so
      // whatever that script writes is visible to both reads in the same response.
      Map<String,Object> responseJson = new HashMap<String,Object>();
      customFieldService.scriptToCreateItemTypes();
      responseJson.put("list", customFieldService.fetchAllCustomFields());
      responseJson.put("modules", customFieldService.getItemTypeList());
      return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      // Failures of any kind, including ones raised inside the service, are answered with 400
      // rather than a server error status.
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/fetch-modules",method = RequestMethod.GET)
  public ResponseEntity<Object> getModulesList()
  {
    try
    {
      // Returns the bare item type list, the same value fetch-list puts under "modules", but
      // without running scriptToCreateItemTypes first.
      return new ResponseEntity<>(customFieldService.getItemTypeList(),HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/save",method = RequestMethod.POST)
  public ResponseEntity<Object> saveCustomField(@RequestBody Fields field)
  {
    try
    {

      // The response is whatever map the service returns for the saved field; this method adds
      // nothing to it.
      Map<String,Object> responseJson = customFieldService.saveCustomField(field);
      return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/archive/{archiveFlag}/{fieldId}",method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> archiveWorspace(@PathVariable("archiveFlag") Boolean archive, @PathVariable("fieldId") String fieldId){
      try {
          // Arguments are passed as (fieldId, archive), the reverse of their order in the path.
          Map<String,Object> responseJson = customFieldService.archiveCustomField(fieldId,archive);
          return new ResponseEntity<>(responseJson,HttpStatus.OK);
      } catch (Exception e) {
          LOGGER.error(StringUtils.getTraceString(e));
          return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
      }
  }
  
  @RequestMapping(value="/fetch-fields/{itemType}",method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getItemTypeFields(@PathVariable("itemType") String itemType)
  {
    try
    {
      // The item type from the path is passed unchecked; the service decides what counts as a
      // valid type.
      Map<String, Object> responseJson = customFieldService.getKendisCustomFields(itemType);
      return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/save-layout",method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> saveLayout(@RequestBody FieldsLayout fieldsLayout)
  {
    try
    {

      // Saves the whole layout from the request body and returns the service's result map as it
      // is.
      Map<String,Object> responseJson = customFieldService.saveFieldsLayout(fieldsLayout);
      return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  /**
   * Mapped to POST even though it reads no request body, so clients must use POST for this read.
   */
  @RequestMapping(value="/fetch-layouts",method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getFieldLayouts()
  {
    try
    {
      Map<String,Object> responseJson = new HashMap<String,Object>();
      // Combines all layouts with the item type list so the client gets both in one response, in
      // the same shape as fetch-list.
      responseJson.put("layouts", customFieldService.fetchAllCustomFieldLayout());
      responseJson.put("modules", customFieldService.getItemTypeList());
      return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/layout-default/{id}",method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> markLayoutDefault(@PathVariable("id") String id)
  {
    try
    {
      // Only the id is forwarded; whether other layouts lose their default status is not decided
      // in this method.
      Map<String,Object> responseJson = customFieldService.markLayoutAsDefault(id);
      return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/get/layout/{type}",method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getLayoutByItemType(@PathVariable("type") String type)
  {
    try
    {
      // Returns every layout for the given item type exactly as the service produced it.
      return new ResponseEntity<>(customFieldService.getAllLayoutsByItemType(type),HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/layout-archive/{archiveFlag}/{id}",method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> archiveLayout(@PathVariable("archiveFlag") Boolean archive, @PathVariable("id") String id){
      try {
          // Follows the same pattern as field archiving: a GET with a flag in the path, and the
          // service receives (id, archive), the reverse of the path order.
          Map<String,Object> responseJson = customFieldService.archiveLayout(id,archive);
          return new ResponseEntity<>(responseJson,HttpStatus.OK);
      } catch (Exception e) {
          LOGGER.error(StringUtils.getTraceString(e));
          return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
      }
  }
  
  @RequestMapping(value="/layout-delete/{id}",method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> deleteLayout(@PathVariable("id") String id){
      try {
          // Deletion is a POST with the id only in the path; the service's result map is returned
          // unchanged.
          Map<String,Object> responseJson = customFieldService.deleteLayout(id);
          return new ResponseEntity<>(responseJson,HttpStatus.OK);
      } catch (Exception e) {
          LOGGER.error(StringUtils.getTraceString(e));
          return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
      }
  }
  
  @RequestMapping(value="/get/default-layout/{type}",method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getDefaultLayout(@PathVariable("type") String type)
  {
    try
    {
      // A missing default layout still yields 200 with whatever the service returns, unless the
      // service throws.
      return new ResponseEntity<>(customFieldService.getDefaultLayoutFromItemType(type),HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }
  
  @RequestMapping(value="/create-default-layout",method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> createDefaultLayouts()
  {
    try
    {
      // Triggered by a plain GET, so every request to this path makes the service run its default
      // layout creation again.
      return new ResponseEntity<>(customFieldService.createDefaultLayouts(),HttpStatus.OK);
    }
    catch(Exception e)
    {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null,HttpStatus.BAD_REQUEST);
    }
  }

}
