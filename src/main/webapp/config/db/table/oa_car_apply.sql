create table oa_car_apply
(
id int identity not null,
guid varchar(50) null,
user_id int null,
no varchar(50) null,
whouse varchar(255) null,
forwhat varchar(1000) null,
driver varchar(255) null,
applydate datetime null,
starttime datetime null,
endtime datetime null,
state int null,
comment_ varchar(1000) null,
primary key (id)
)
