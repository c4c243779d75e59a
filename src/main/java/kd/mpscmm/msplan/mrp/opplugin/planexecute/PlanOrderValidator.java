/*
 * Checks plan orders before save or submit and adds a localized error message to the order's data
 * entity for each rule it breaks, so one order can collect several messages. The header fields
 * (bill number and type, organizations, material, quantities and dates) are checked first, and a
 * local flag records whether any of them failed. Only when the header passes does the method go on
 * to the BOM and component checks, the supply rule, the plan scope fields and the per-row entry
 * checks. An extension proxy and the plan scope setting are read once before the loop and shared
 * by every order in the batch.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.business.custom.ext.IIsCheckBomAndMaterialMustInput;
import kd.mpscmm.msplan.business.custom.ext.IsCheckBomAndMaterialMustInputImpl;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划订单校验器
 */
public class PlanOrderValidator extends AbstractValidator {

	/**
	 * Compared with the current operate key so that the entry quantity checks run only on submit;
	 * any other operation, such as save, skips them.
	 */
	public static final String OP_SUBMIT = "submit";
	private static final String CONFIGPROPERTIES = "configproperties";
	/**
	 * The value of the material's configproperties that makes a configured code mandatory on the
	 * header; entry rows compare against the literal "2" instead.
	 */
	private static final String CONFIGURATION = "2";

	@Override
	public void validate() {
		// Built once per validate call, so every order uses the same extension lookup;
		// callReplaceIfPresent later returns one Boolean per responding implementation.
		PluginProxy<IIsCheckBomAndMaterialMustInput> proxy = PluginProxy.create(new IsCheckBomAndMaterialMustInputImpl(),
				IIsCheckBomAndMaterialMustInput.class, "MRP_CHECK_BOM_MATERIAL_MUSTINPUT", null);
		// Read once before the loop, so every order in the batch is checked against the same plan
		// scope setting.
		boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject planOrder = rowDataEntity.getDataEntity();
			String ordertype = planOrder.getString("ordertype");

			// 单据编号
			boolean error = false;
			// The error flag gates every check after the header checks; those later checks read
			// ids from org and supplyOrg, which would fail if either were null.
			String billno = planOrder.getString("billno");
			// Only null or zero length counts as missing; a bill number made of spaces passes.
			if (billno == null || billno.length() == 0) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写单据编号。",
						"PlanOrderValidator_0", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}
			// 单据类型
			String billtype = planOrder.getString("billtype");
			if (billtype == null || billtype.length() == 0) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写单据类型。",
						"PlanOrderValidator_26", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 需求组织
			DynamicObject org = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(planOrder, "org");
			if (org == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写需求组织。",
						"PlanOrderValidator_1", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}
			// 供应组织
			planOrder.get("proorpurorg");
			DynamicObject supplyOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(planOrder, "proorpurorg");
			if (supplyOrg == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写供应组织。",
						"PlanOrderValidator_2", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 物料
			DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(planOrder, "material");
			// 物料不为空检查
			if (material == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写物料编码。",
						"PlanOrderValidator_3", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			} else {
				String configproperties = material.getString(CONFIGPROPERTIES);
				DynamicObject configuredcode = DynamicObjDataUtil
						.getDynamicObjectDynamicObjectData(planOrder, "configuredcode");
				// A configured code is required only when the material's configproperties equals
				// CONFIGURATION; any other value passes without one.
				if (configuredcode == null && CONFIGURATION.equals(configproperties)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写配置号。",
							"PlanOrderValidator_4", "mpscmm-msplan-opplugin", new Object[0]));
					error = true;
				}
                // 辅助属性为空检查
                DynamicObject auxproperty = DynamicObjDataUtil
                    .getDynamicObjectDynamicObjectData(planOrder, "auxproperty");
                // A true result from dealAuxptyEntry for the material and its auxiliary property
                // is reported as a missing plan-affecting auxiliary property.
                boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, auxproperty);
				if (isAffectPlan) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写影响计划的辅助属性。",
							"PlanOrderValidator_31", "mpscmm-msplan-opplugin", new Object[0]));
					error = true;
				}
			}

			// 订单类型
			if (ordertype == null || ordertype.length() == 0) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写订单类型。",
						"PlanOrderValidator_5", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 订单数量
			BigDecimal orderqty = planOrder.getBigDecimal("orderqty");
			// Zero is treated as not filled in; a negative quantity passes this check.
			if (orderqty == null || orderqty.compareTo(BigDecimal.ZERO) == 0) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写订单数量。",
						"PlanOrderValidator_7", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 成品率
			BigDecimal yield = planOrder.getBigDecimal("yield");
			// Null is rejected for every order type, but zero is allowed for order type "10040";
			// for example, a yield of 0 passes with "10040" and fails with any other type.
			if (yield == null || (yield.compareTo(BigDecimal.ZERO) == 0 && !"10040".equals(ordertype))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写成品率。",
						"PlanOrderValidator_8", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 计量单位
			DynamicObject unit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(planOrder, "unit");
			if (unit == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写计量单位。",
						"PlanOrderValidator_9", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 成品数量
			BigDecimal endproqty = planOrder.getBigDecimal("endproqty");
			// Same rule as yield: zero end-product quantity is allowed only for order type
			// "10040".
			if (endproqty == null || (endproqty.compareTo(BigDecimal.ZERO) == 0 && !"10040".equals(ordertype))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写成品数量。",
						"PlanOrderValidator_10", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 计划开始日期
			Date orderdate = planOrder.getDate("orderdate");
			Date startdate = planOrder.getDate("startdate");
			if (startdate == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写计划开始日期。",
						"PlanOrderValidator_11", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}
			// The ordering check runs only when both dates exist; a missing orderdate is not
			// reported here.
			if (orderdate != null && startdate != null) {
				// Formatting to yyyyMMdd and parsing back drops the time of day, so only calendar
				// days are compared; for example, orderdate 18:00 and startdate 09:00 on the same
				// day both become midnight and pass, where the raw values would fail.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				try {
					orderdate = sdf.parse(sdf.format(orderdate));
					startdate = sdf.parse(sdf.format(startdate));
					if (startdate.compareTo(orderdate) < 0) {
						this.addErrorMessage(rowDataEntity,
								String.format(ResManager.loadKDString("计划准备日期 > 计划开始日期，请修改。",
										"PlanOrderValidator_12", "mpscmm-msplan-opplugin", new Object[0])));
						error = true;
					}
				} catch (ParseException e) {
					this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString(
							"计划开始日期填写有误，请修改。", "PlanOrderValidator_13", "mpscmm-msplan-opplugin", new Object[0])));
					error = true;

				}

			}

			// 计划完成日期
			Date enddate = planOrder.getDate("enddate");
			if (enddate == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写计划完成日期。",
						"PlanOrderValidator_14", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// 可用日期
			Date availabledate = planOrder.getDate("availabledate");
			if (availabledate == null) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写可用日期。",
						"PlanOrderValidator_15", "mpscmm-msplan-opplugin", new Object[0]));
				error = true;
			}

			// BOM和组件空校验 如果上面的校验有错误，不进行BOM和组件的校验
			if (!error) {
				// 获取是否校验BOM
				List<Boolean> results = proxy.callReplaceIfPresent(checker -> checker.isCheckBomMustInput());
				// isCheckBom starts true and becomes false if any extension returns false; an
				// empty result list leaves it true, and [true, false, true] gives false.
				boolean isCheckBom = true;
				for (Boolean result : results) {
					if (!result) {
						isCheckBom = result;
					}
				}
				// 获取是否校验组件
				List<Boolean> resultMaterials = proxy.callReplaceIfPresent(checker -> checker.isCheckMaterialMustInput());
				// Same rule as isCheckBom, applied to the component check.
				boolean isCheckMaterial = true;
				for (Boolean result : resultMaterials) {
					if (!result) {
						isCheckMaterial = result;
					}
				}

				// 子项分录数据校验，订单类型为自制、外协时才校验
				DynamicObjectCollection entrys = planOrder.getDynamicObjectCollection("entryentity");
				// The case-insensitive comparison lets purchased-part orders skip all three checks
				// in this block; every other order type must have entries, a BOM and a BOM
				// expansion date.
				if (!StringUtils.equalsIgnoreCase(ordertype, MaterialAttrEnum.PURCHASEDPART.getValue())) {
					if (entrys.isEmpty() && isCheckMaterial) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadKDString("订单类型为自制、外协时，请填写订单物料分录。",
										"PlanOrderValidator_16", "mpscmm-msplan-opplugin", new Object[0]));
						// The continue skips everything else for this order, including the supply
						// rule, plan scope and entry row checks, so at most one of these three
						// messages is reported.
						continue;
					}
					if (planOrder.get("bom") == null && isCheckBom) {
						this.addErrorMessage(rowDataEntity, ResManager.loadKDString("订单类型为自制、外协时，BOM不能为空。",
								"PlanOrderValidator_17", "mpscmm-msplan-opplugin", new Object[0]));
						continue;
					}
					if (planOrder.get("unfoldbomdate") == null && isCheckBom) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadKDString("订单类型为自制、外协时，展BOM时间不能为空。",
										"PlanOrderValidator_18", "mpscmm-msplan-opplugin", new Object[0]));
						continue;
					}
				}

				// 供应组织与需求组织不为同一组织，供应规则必须填写
				long orgId = org.getLong("id");
				long supplyOrgId = supplyOrg.getLong("id");
				String supplyRule = planOrder.getString("supplyrule");
				// Ids are compared; equal organizations need no supply rule, and a rule of only
				// whitespace counts as missing.
				if (orgId != supplyOrgId) {
					if (StringUtils.isBlank(supplyRule)) {
						this.addErrorMessage(rowDataEntity, ResManager.loadKDString("需求组织和供应组织不相等时，供应规则不能为空。",
								"PlanOrderValidator_28", "mpscmm-msplan-opplugin", new Object[0]));
					}
				}

				// 启用计划范围
				if (enablePlanScope) {
					// 计划范围
					DynamicObject planScope = planOrder.getDynamicObject("planscope");
					// The plan scope and inbound warehouse messages are reported independently of
					// each other, and neither stops the entry row checks.
					if (planScope == null) {
						this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写计划范围。",
								"PlanOrderValidator_29", "mpscmm-msplan-opplugin", new Object[0]));
					}
					// 入库仓库
					DynamicObject inWareHouse = planOrder.getDynamicObject("inwarehouse");
					if (inWareHouse == null) {
						this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写入库仓库。",
								"PlanOrderValidator_30", "mpscmm-msplan-opplugin", new Object[0]));
					}
				}

				// i + 1 gives the one-based row number used in every row message below; null rows
				// are skipped.
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = (DynamicObject) entrys.get(i);
					if (entry != null) {
						// 父项/子项
						String entrymode = entry.getString("entrymode");

						// 组件编码
						DynamicObject entrymaterial = entry.getDynamicObject("entrymaterial");
						// A row without a component material gets this message and no other
						// checks.
						if (entrymaterial == null) {
							this.addErrorMessage(rowDataEntity,
									String.format(ResManager.loadKDString("订单物料第%s行，组件编码不能为空。",
											"PlanOrderValidator_19", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
						} else {
							// 配置号
							String entryconfigproperties = entrymaterial.getString("configproperties");
							DynamicObject entryconfiguredcode = entry.getDynamicObject("entryconfiguredcode");
							// A configured code is required only on rows with entrymode "A" (any
							// case) whose material configproperties is "2"; when this is reported,
							// that row's auxiliary, date, scrap rate and quantity checks are
							// skipped because they sit in the else branch.
							if (entryconfiguredcode == null && StringUtils.equalsIgnoreCase("A", entrymode)
									&& "2".equals(entryconfigproperties)) {
								this.addErrorMessage(rowDataEntity,
										String.format(ResManager.loadKDString("订单物料第%s行，配置号不能为空。",
												"PlanOrderValidator_20", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
							} else {
							    // 辅助属性为空检查
				                DynamicObject auxproperty = entry.getDynamicObject("entryauxproperty");
				                boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(entrymaterial, auxproperty);
				                // The auxiliary property rule applies only to rows with entrymode
				                // "A".
				                if (isAffectPlan && StringUtils.equalsIgnoreCase("A", entrymode)) {
									this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("订单物料第%s行，影响计划的辅助属性不能为空。",
															"PlanOrderValidator_27", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
									error = true;
								}
								// 需求日期
								Date requireDate = entry.getDate("entryrequiredate");
								if (requireDate == null) {
									this.addErrorMessage(rowDataEntity,
											String.format(
													ResManager.loadKDString("订单物料第%s行，需求日期不能为空，请重新录入需求时间。",
															"PlanOrderValidator_22", "mpscmm-msplan-opplugin", new Object[0]),
													i + 1));
								}
								// 变动损耗率
								BigDecimal entryscraprate = entry.getBigDecimal("entryscraprate");
								// A scrap rate must be in the range from 0 inclusive to 1
								// exclusive, and null passes; for example, 0.05 passes while 1 and
								// -0.1 fail.
								if (entryscraprate != null && (BigDecimal.ONE.compareTo(entryscraprate) <= 0
										|| BigDecimal.ZERO.compareTo(entryscraprate) > 0)) {
									this.addErrorMessage(rowDataEntity,
											String.format(
													ResManager.loadKDString(
															"订单物料第%s行，变动损耗率超出大于等于0小于1的范围，请修改。",
															"PlanOrderValidator_23", "mpscmm-msplan-opplugin", new Object[0]),
													i + 1));
								}
								// 保存时不校验如下内容
								if (OP_SUBMIT.equals(this.getOperateKey())) {
									// 替换计划
									DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
									// 需求数量
									BigDecimal requireqty = entry.getBigDecimal("entryrequireqty");
									// 标准用量
									BigDecimal standqty = entry.getBigDecimal("entrystandqty");
									// Rows linked to a replacement plan are exempt; otherwise a
									// required quantity of zero or less fails.
									if (entryreplaceplan == null && requireqty.compareTo(BigDecimal.ZERO) <= 0) {
										this.addErrorMessage(rowDataEntity,
												String.format(ResManager.loadKDString("订单物料第%s行，需求数量必须大于0，请重新录入需求数量。",
														"PlanOrderValidator_24", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
									}
									// Same exemption as the required quantity: without a
									// replacement plan, a standard quantity of zero or less fails.
									if (entryreplaceplan == null && standqty.compareTo(BigDecimal.ZERO) <= 0) {
										this.addErrorMessage(rowDataEntity,
												String.format(ResManager.loadKDString("订单物料第%s行，标准用量必须大于0，请重新录入标准用量。",
														"PlanOrderValidator_25", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
									}
								}
							}
						}
					}
				}
			}

		}
	}
}
