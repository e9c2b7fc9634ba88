create table oa_car_apply2
(
id varchar(50) not null,
no varchar(50) null,
unit int null,
userid int null,
rq datetime null,
use_rq varchar(20) null,
use_sd int null,
carno varchar(255) null,
driver varchar(255) null,
forwhat varchar(1000) null,
towhere varchar(1000) null,
assess1 int null,
assess2 int null,
assess3 int null,
userid_assess1 int null,
userid_assess2 int null,
userid_assess3 int null,
primary key (id)
)
