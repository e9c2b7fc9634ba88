create table oa_car_driver
(
id int identity not null,
unit int null,
name varchar(255) null,
showname varchar(255) null,
driveage int null,
comment_ varchar(1000) null,
displayorder int null,
primary key (id)
)
