-- Source of the bundled SQLite file assets/Diet123 that database/DatabaseHelper copies on first
-- use. The build runs it with python3: sqlite3.connect(out).executescript(sql).
-- The file is already at DB_VERSION 13, so a fresh install runs no onUpgrade step.
-- CREATE TABLE and ALTER TABLE statements are those of DatabaseHelper's upgrade steps, word for
-- word; food is the version 6 table (food_new_v2) under its final name. log, log_main and profile
-- (version 1 tables) get their later columns through the upgrade steps' own ALTER statements.
-- Seed rows only where the app reads them; profile, log, log_main, log_activity, favorite and recipe
-- start empty, as on a fresh install.

-- version 1 tables
create table if not exists profile (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,name text,sex text,age text,weight text,height text,activity text,bmi int,bmr int);
create table if not exists log_main (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,log_date text,activity text,bmr int,total_cal int);
create table if not exists log (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,log_date text,food_id integer,food_desc text,food_amount text,food_unit text,food_cal integer,food_total_cal integer);

-- version 2
create table if not exists favorite (_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,food_id integer,food_type text, food_subtype text,food_desc text, food_desc2 text, food_unit text, food_cal integer, food_img1 text, food_img2 text);

-- version 6 (food_new_v2 renamed to food)
create table if not exists food (_id integer NOT NULL PRIMARY KEY,food_type text,food_subtype text,food_subtype2 text,food_desc text,food_desc2 text,food_desc3 text,food_unit text,food_cal integer,food_img1 text,food_img2 text,status text);

-- version 8
CREATE TABLE IF NOT EXISTS activity (_id	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,activity_desc	TEXT,activity_desc2	TEXT,activity_met	NUMERIC,activity_image	TEXT,activity_flag	TEXT);
CREATE TABLE IF NOT EXISTS log_activity (_id	integer NOT NULL PRIMARY KEY AUTOINCREMENT,log_date	smalldate,activity_id	int,activity_desc	text,activity_met	text,weight	int,duration	int,burned_cal	int);
ALTER TABLE log_main ADD COLUMN eat_cal int;
ALTER TABLE log_main ADD COLUMN burned_cal int DEFAULT 0;
ALTER TABLE log_main ADD COLUMN weight int;
ALTER TABLE log_main ADD COLUMN goal text;
ALTER TABLE profile ADD COLUMN profile_date smalldate;
ALTER TABLE profile ADD COLUMN tdee int;
ALTER TABLE profile ADD COLUMN goal int;
ALTER TABLE profile ADD COLUMN goal_type int DEFAULT 0;

-- version 9
CREATE TABLE `recipe` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `name` TEXT, `kcal` INTEGER DEFAULT 0, `type` TEXT, `unit` TEXT, `infoURL` TEXT, `imageURL` TEXT, `ownerURL` TEXT, `favorite` INTEGER DEFAULT 0, `priority` INTEGER DEFAULT 9, `status` TEXT, `ingredient` TEXT, `nutrition` TEXT, `created_by` TEXT, `created_by_id` TEXT, `created_date` INTEGER, `updated_date` smalldate, `firebase_id` TEXT, `how` TEXT );
ALTER TABLE log ADD food_type text;
ALTER TABLE log ADD firebase_id text;
ALTER TABLE log ADD oil_deduct text;
ALTER TABLE log ADD is_airfryer text;
CREATE TABLE `ingredient` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `food_type` TEXT, `food_subtype` TEXT, `food_subtype2` TEXT, `food_desc` TEXT, `food_desc2` TEXT, `food_desc3` TEXT, `food_unit` TEXT, `food_cal` INTEGER, `food_img1` TEXT, `food_img2` TEXT, `status` TEXT );

-- version 10
CREATE TABLE `info` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `type` TEXT, `topic` TEXT, `desc` TEXT, `url` TEXT, `image_url` TEXT, `priority` INTEGER, `status` TEXT , `target` TEXT);
CREATE TABLE `config` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `config_name` TEXT, `config_value1` TEXT, `config_value2` TEXT );

-- version 11, 12
CREATE TABLE IF NOT EXISTS `collection` (
	`id`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	`sku`	TEXT,
	`name`	INTEGER,
	`type`	TEXT,
	`status`	TEXT,
	`image`	TEXT,
	`byorder`	INTEGER
);
CREATE TABLE IF NOT EXISTS `design` (
	`id`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	`name`	TEXT,
	`image`	TEXT,
	`image_url`	TEXT,
	`collection_id`	INTEGER,
	`status`	TEXT,
	`theme`	TEXT,
	`logo_position`	TEXT,
	`type`	TEXT,
	`design_order`	INTEGER
);
CREATE TABLE IF NOT EXISTS `design_item` (
	`id`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	`design_id`	INTEGER NOT NULL,
	`collection_id`	INTEGER,
	`item_type`	TEXT,
	`data_type`	TEXT,
	`margin_left`	TEXT,
	`margin_right`	TEXT,
	`margin_top`	TEXT,
	`margin_bottom`	TEXT,
	`padding_top`	TEXT,
	`padding_bottom`	TEXT,
	`padding_right`	TEXT,
	`padding_left`	TEXT,
	`text_ratio`	REAL,
	`item_color`	TEXT,
	`alignBottom`	TEXT,
	`alignLeft`	TEXT,
	`alignCenter`	TEXT,
	`alignTop`	TEXT,
	`alignRight`	TEXT,
	`item_order`	INTEGER,
	`font_path`	TEXT,
	`free_text`	TEXT,
	`text_type`	TEXT,
	`background`	TEXT,
	`alpha`	INTEGER,
	`textAlign`	TEXT,
	`textSpace`	REAL,
	`textPadding`	TEXT,
	`textBgCorner`	INTEGER
);
ALTER TABLE log ADD COLUMN image_path TEXT;

-- version 13
ALTER TABLE profile ADD COLUMN image_path TEXT;

-- food
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (1,'1','ต้ม','','ต้มยำกุ้ง','Tom yum goong','tom yum','ถ้วย',90,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (2,'1','แกง','','แกงเขียวหวานไก่','Green curry chicken','kaeng khiao wan','ถ้วย',240,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (3,'1','ยำ','','ส้มตำไทย','Papaya salad','som tam','จาน',120,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (4,'1','แกง','','แกงมัสมั่นไก่','Massaman curry chicken','massaman','ถ้วย',325,'','','P');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (5,'2','ข้าว','','ข้าวสวย','Steamed rice','rice','ทัพพี',80,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (6,'2','ข้าว','','ข้าวผัดหมู','Pork fried rice','fried rice','จาน',557,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (7,'2','ข้าว','','ข้าวกะเพราหมูสับไข่ดาว','Basil pork rice with fried egg','kaphrao','จาน',630,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (8,'2','เส้น','','ผัดไทยกุ้งสด','Pad thai with shrimp','pad thai','จาน',545,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (9,'3','เส้น','','สปาเกตตีคาโบนารา','Spaghetti carbonara','pasta','จาน',600,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (10,'3','ญี่ปุ่น','','ซูชิแซลมอน','Salmon sushi','sushi','ชิ้น',48,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (11,'4','ทอด','','กล้วยทอด','Fried banana','kluai thot','ชิ้น',70,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (12,'4','ปิ้ง','','ลูกชิ้นปิ้ง','Grilled meatball','look chin','ไม้',60,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (13,'5','ไทย','','บัวลอย','Bua loi','bua loi','ถ้วย',250,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (14,'5','ไทย','','ข้าวเหนียวมะม่วง','Mango sticky rice','mango','จาน',480,'','','P');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (15,'6','ชา','','ชาเย็น','Thai iced tea','cha yen','แก้ว',250,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (16,'6','กาแฟ','','กาแฟดำ','Black coffee','americano','แก้ว',5,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (17,'6','นม','','นมจืด','Plain milk','milk','กล่อง',130,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (18,'7','ผลไม้','','กล้วยหอม','Banana','banana','ผล',105,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (19,'7','ผลไม้','','ส้ม','Orange','orange','ผล',60,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (20,'7','ผลไม้','','แตงโม','Watermelon','watermelon','ชิ้น',30,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (21,'8','ไข่','','ไข่ต้ม','Boiled egg','egg','ฟอง',75,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (22,'8','เครื่องปรุง','','น้ำมันพืช','Vegetable oil','oil','ช้อนชา',45,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (23,'9','สตาร์บัค','','คาเฟ่ลาเต้ (Tall)','Caffe Latte Tall','latte','แก้ว',190,'starbuck','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (24,'9','สตาร์บัค','','คาราเมลมัคคิอาโต้ (Tall)','Caramel Macchiato Tall','macchiato','แก้ว',250,'starbuck','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (25,'9','MK','','เป็ดย่าง MK','MK roast duck','duck','จาน',320,'mk','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (26,'9','KFC','','ไก่ทอดสูตรดั้งเดิม','KFC original chicken','kfc','ชิ้น',290,'fastfood_kfc','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (27,'9','McDonald','','บิ๊กแมค','Big Mac','burger','ชิ้น',563,'fastfood_mc','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (28,'9','CP','','ข้าวกะเพราไก่ CP','CP basil chicken rice','cp','กล่อง',450,'cp','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (29,'10','บะหมี่','','บะหมี่กึ่งสำเร็จรูป','Instant noodles','mama','ซอง',250,'','','');
INSERT INTO food (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (30,'10','โจ๊ก','','โจ๊กคัพ','Instant rice porridge cup','jok','ถ้วย',180,'','','');

-- activity: activity_met is MET; activity_image a drawable name; activity_flag "P" = premium
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (1,'เดินเร็ว','Brisk walking',3.5,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (2,'วิ่งเหยาะ','Jogging',7.0,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (3,'ปั่นจักรยาน','Cycling',6.8,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (4,'ว่ายน้ำ','Swimming',8.0,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (5,'โยคะ','Yoga',2.5,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (6,'เต้นแอโรบิก','Aerobic dance',6.5,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (7,'แบดมินตัน','Badminton',5.5,'ic_055_gym','');
INSERT INTO activity (_id,activity_desc,activity_desc2,activity_met,activity_image,activity_flag) VALUES (8,'ยกน้ำหนัก','Weight training',6.0,'ic_055_gym','P');

-- ingredient (SearchIngredientDialog); status "P" = premium
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (1,'1','เนื้อสัตว์','','อกไก่','Chicken breast','chicken','100 กรัม',165,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (2,'1','เนื้อสัตว์','','หมูสับ','Minced pork','pork','100 กรัม',260,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (3,'1','เนื้อสัตว์','','กุ้ง','Shrimp','shrimp','100 กรัม',99,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (4,'1','เนื้อสัตว์','','ไข่ไก่','Chicken egg','egg','ฟอง',75,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (5,'2','ผัก','','ผักบุ้ง','Morning glory','vegetable','100 กรัม',20,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (6,'3','แป้ง','','ข้าวสวย','Steamed rice','rice','ทัพพี',80,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (7,'3','แป้ง','','เส้นเล็ก','Rice noodles','noodle','100 กรัม',110,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (8,'4','เครื่องปรุง','','น้ำมันพืช','Vegetable oil','oil','ช้อนโต๊ะ',120,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (9,'4','เครื่องปรุง','','น้ำตาลทราย','Sugar','sugar','ช้อนชา',16,'','','');
INSERT INTO ingredient (_id,food_type,food_subtype,food_subtype2,food_desc,food_desc2,food_desc3,food_unit,food_cal,food_img1,food_img2,status) VALUES (10,'4','เครื่องปรุง','','ชีสมอสซาเรลลา','Mozzarella cheese','cheese','100 กรัม',280,'','','P');

-- collection 1 (DesignDialog opens the saved selected_collection, 1 by default) and its designs
INSERT INTO collection (id,sku,name,type,status,image,byorder) VALUES (1,'','พื้นฐาน','free','active','',1);
INSERT INTO design (id,name,image,image_url,collection_id,status,theme,logo_position,type,design_order) VALUES (1,'แคลอรี่ด้านล่าง','noimage','',1,'active','dark','bottom_right','free',1);
INSERT INTO design (id,name,image,image_url,collection_id,status,theme,logo_position,type,design_order) VALUES (2,'แคลอรี่ด้านบน','empty','',1,'active','light','top_right','free',2);
INSERT INTO design_item (id,design_id,collection_id,item_type,data_type,margin_left,margin_right,margin_top,margin_bottom,padding_top,padding_bottom,padding_right,padding_left,text_ratio,item_color,alignBottom,alignLeft,alignCenter,alignTop,alignRight,item_order,font_path,free_text,text_type,background,alpha,textAlign,textSpace,textPadding,textBgCorner) VALUES (1,1,1,'text','food_desc','16','16','0','48','4','4','8','8',0.06,'#FFFFFF','true','true','false','false','false',1,'','','bold','#80000000',255,'left',1.0,'8',8);
INSERT INTO design_item (id,design_id,collection_id,item_type,data_type,margin_left,margin_right,margin_top,margin_bottom,padding_top,padding_bottom,padding_right,padding_left,text_ratio,item_color,alignBottom,alignLeft,alignCenter,alignTop,alignRight,item_order,font_path,free_text,text_type,background,alpha,textAlign,textSpace,textPadding,textBgCorner) VALUES (2,1,1,'text','total_kcal','16','16','0','16','4','4','8','8',0.08,'#FFEB3B','true','true','false','false','false',2,'','','bold','#80000000',255,'left',1.0,'8',8);
INSERT INTO design_item (id,design_id,collection_id,item_type,data_type,margin_left,margin_right,margin_top,margin_bottom,padding_top,padding_bottom,padding_right,padding_left,text_ratio,item_color,alignBottom,alignLeft,alignCenter,alignTop,alignRight,item_order,font_path,free_text,text_type,background,alpha,textAlign,textSpace,textPadding,textBgCorner) VALUES (3,1,1,'text','date','16','16','16','0','0','0','0','0',0.04,'#FFFFFF','false','false','false','true','true',3,'','','normal','',255,'right',1.0,'0',0);
INSERT INTO design_item (id,design_id,collection_id,item_type,data_type,margin_left,margin_right,margin_top,margin_bottom,padding_top,padding_bottom,padding_right,padding_left,text_ratio,item_color,alignBottom,alignLeft,alignCenter,alignTop,alignRight,item_order,font_path,free_text,text_type,background,alpha,textAlign,textSpace,textPadding,textBgCorner) VALUES (4,2,1,'text','free_text','16','16','16','0','4','4','8','8',0.05,'#212121','false','false','true','true','false',1,'','แคลอรี่วันนี้','normal','#CCFFFFFF',230,'center',1.0,'8',16);
INSERT INTO design_item (id,design_id,collection_id,item_type,data_type,margin_left,margin_right,margin_top,margin_bottom,padding_top,padding_bottom,padding_right,padding_left,text_ratio,item_color,alignBottom,alignLeft,alignCenter,alignTop,alignRight,item_order,font_path,free_text,text_type,background,alpha,textAlign,textSpace,textPadding,textBgCorner) VALUES (5,2,1,'text','total_kcal','16','16','64','0','4','4','8','8',0.09,'#E91E63','false','false','true','true','false',2,'','','bold','',255,'center',1.0,'0',0);

-- collection 2: premium, its frames need permission_camera (DesignListFragment)
INSERT INTO collection (id,sku,name,type,status,image,byorder) VALUES (2,'','พรีเมียม','premium','active','',2);
INSERT INTO design (id,name,image,image_url,collection_id,status,theme,logo_position,type,design_order) VALUES (3,'ป้ายทอง','diamond50','',2,'active','dark','top_left','premium',1);
INSERT INTO design_item (id,design_id,collection_id,item_type,data_type,margin_left,margin_right,margin_top,margin_bottom,padding_top,padding_bottom,padding_right,padding_left,text_ratio,item_color,alignBottom,alignLeft,alignCenter,alignTop,alignRight,item_order,font_path,free_text,text_type,background,alpha,textAlign,textSpace,textPadding,textBgCorner) VALUES (6,3,2,'text','total_kcal','16','16','16','0','4','4','8','8',0.08,'#FFD700','false','true','false','true','false',1,'','','bold','#99000000',255,'left',1.0,'8',12);

PRAGMA user_version = 13;
