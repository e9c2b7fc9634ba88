create table oa_car_cost
(
id int identity not null,
no varchar(50) null,
costid int null,
rq varchar(20) null,
sl numeric(18,2) null,
comment_ varchar(1000) null,
primary key (id)
)
