create table oa_car_milimeter
(
id int identity not null,
no varchar(50) null,
rq varchar(20) null,
mile int null,
primary key (id)
)
