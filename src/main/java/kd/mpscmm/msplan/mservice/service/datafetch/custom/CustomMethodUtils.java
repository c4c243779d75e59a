/*
 * Parses calculated-field formulas of the form Name(arg, arg) into a CustomMethodStruct and turns
 * that struct into an algo MapFunction. A static registry maps each supported method name to an
 * ICustomMethodStrategy, which supplies both the empty struct with its parameter slots and the
 * MapFunction builder. Callers parse first with getCustomMethodStructByCalFields and then pass the
 * struct to buildAlgoMapFunction; an unregistered name makes either step return null.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetInventoryOrgByProductOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetPurchaseOrgByProductOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetRelationOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.ICustomMethodStrategy;

public class CustomMethodUtils {

    /**
     * Keys are case-sensitive method names, matched exactly against the letters read before the
     * opening bracket.
     */
    private static Map<String, ICustomMethodStrategy>  supportMethodMap = new HashMap<>(16);

    static {
        supportMethodMap.put("GetRelationOrg", new GetRelationOrgStrategy());
        supportMethodMap.put("GetInwareOrgByOrg", new GetInventoryOrgByProductOrgStrategy());
        supportMethodMap.put("GetPurChaseOrgByOrg", new GetPurchaseOrgByProductOrgStrategy());
    }


    /**
     * 构建MapFunction
     */
    public static MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, CustomMethodStruct struct){
        String method =  struct.getMethodName();
        MapFunction function = null;
        // An unregistered method name yields a null function rather than an error.
        if(isSupport(method)){
            ICustomMethodStrategy strategy = supportMethodMap.get(method);
            function = strategy.buildAlgoMapFunction(rowMeta, targetField, struct.getParams());
        }
        return function;
    }


    /**
     * 根据计算字段获取方法名和参数
     */
    public static CustomMethodStruct getCustomMethodStructByCalFields(String formulaSrcField){
        // Single left-to-right scan: letters before '(' form the name, and the first '(' fixes the
        // slot count from the registered empty struct. After that, an ASCII or full-width comma or
        // a ')' closes a trimmed argument, and the scan stops at the first ')', so trailing text
        // is ignored. Any other character before '(', such as a leading space or digit, ends the
        // scan with null. Example, for a registered name whose struct has two slots: "(org, 100)"
        // stores "org" at the comma and "100" at ')', index 2 equals length 2, and the struct is
        // returned.
        char[] formulas = formulaSrcField.toCharArray();
        StringBuilder currentMethods = new StringBuilder();
        //左括号是否平衡，右括号是否平衡
        boolean isLeftBraketBalance = false, isRightBraketBalance = false;
        //方法名是否解析
        boolean isMethodResove = true;
        CustomMethodStruct currentMethodStruct = new CustomMethodStruct();
        int paramCounts = -1;
        StringBuilder currentParam = new StringBuilder();
        int currentParamIndex = 0;
        for(char formula : formulas){
            //单字符 a-z A-Z
            if(((formula>='a' && formula<='z') || (formula>='A'&&formula<='Z')) && isMethodResove){
                currentMethods.append(formula);
            }else if(formula == '(' && !isLeftBraketBalance){
                //获取方法名
                String method = currentMethods.toString();
                currentMethodStruct = getEmptyMethodStruct(method);
                if(currentMethodStruct == null ){
                    return null;
                }
                paramCounts = (currentMethodStruct.getParams()==null?0:currentMethodStruct.getParams().length);
                isLeftBraketBalance = true;
                isMethodResove = false;
                currentMethods.setLength(0);
            } else {
                if(!isLeftBraketBalance || isRightBraketBalance){
                    break;
                }
                //逗号或右括号结束当前参数，其余字符计入参数
                if(formula != '，' && formula != ',' && formula != ')'){
                    currentParam.append(formula);
                }else if(formula != ')' && currentParamIndex < paramCounts){
                    currentMethodStruct.getParams()[currentParamIndex ++] = currentParam.toString().trim();
                    currentParam.setLength(0);
                }else if(formula == ')' && currentParamIndex < currentMethodStruct.getParams().length){
                    currentMethodStruct.getParams()[currentParamIndex ++] = currentParam.toString().trim();
                    isRightBraketBalance = true;
                    break;
                }
            }
        }

        //左右括号平衡，且参数被填充完整
        if(isLeftBraketBalance && isRightBraketBalance && currentMethodStruct.getParams().length == currentParamIndex ){
            return currentMethodStruct;
        }else{
            return null;
        }
    }

    /**
     * 获取空的函数结构
     */
    private static CustomMethodStruct getEmptyMethodStruct(String method){
        CustomMethodStruct struct = null;
        if(isSupport(method)){
            ICustomMethodStrategy strategy = supportMethodMap.get(method);
            struct = strategy.buildEmptyMethodStruct();
        }
        return struct;
    }

    /**
     * 是否支持函数名称
     */
    private static boolean isSupport(String methodName) {
        return supportMethodMap.containsKey(methodName);
    }
}
